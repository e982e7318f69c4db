package com.brideren.assassinate;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet应用程序入口类，负责应用生命周期管理
 * <p>
 * 职责：初始化游戏画面、管理应用状态切换。
 * 由AMS（应用管理器系统）调度生命周期回调。
 * 不属于游戏引擎，仅负责MIDP平台适配。
 * <p>
 * <strong>生命周期：</strong>
 * <ul>
 *   <li>startApp()   - 应用激活时调用，首次创建GameCanvas并设置为当前显示</li>
 *   <li>pauseApp()   - 应用暂停（来电/切换应用）时更新running标志，
 *       复位GameCanvas按键状态</li>
 *   <li>destroyApp() - 应用终止时通知AMS销毁</li>
 * </ul>
 */
public class AssMIDlet extends MIDlet {

    /** 游戏画面（包含游戏所有逻辑与渲染） */
    GameCanvas canvas;

    /** MIDP显示设备 */
    Display display;

    /** 应用是否已启动（防止重复创建GameCanvas） */
    boolean started = false;

    /**
     * 应用启动/恢复回调
     *
     * <p>流程：
     * <ol>
     *   <li>首次进入时创建GameCanvas并标记started</li>
     *   <li>将GameCanvas设为当前显示画面（来电返回时的接管入口）</li>
     * </ol>
     *
     * @throws MIDletStateChangeException 状态切换异常
     */
    protected void startApp() throws MIDletStateChangeException {
        if (!started) {
            started = true;
            // The display and the canvas are created only on the first start; later calls to
            // startApp reuse them.
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
        }
        // 即使已启动，也需要确保GameCanvas获得焦点（从来电/其他应用返回时）
        display.setCurrent(canvas);
    }

    /**
     * 应用暂停回调（来电/任务切换/熄屏等触发）
     *
     * <p>处理：
     * <ul>
     *   <li>停止游戏循环（running=false）</li>
     *   <li>复位按键状态防止粘滞输入</li>
     * </ul>
     */
    protected void pauseApp() {
        // startApp does not set running back to true when the application resumes.
        canvas.running = false;
        // fireHeld is static in GameCanvas, so it is cleared for the class, not just for this
        // canvas.
        GameCanvas.fireHeld = false;
        canvas.gameAction = 0;
        canvas.lastKey = 0;
    }

    /**
     * 应用销毁回调
     *
     * @param unconditional 是否无条件销毁（true=系统强制终止）
     */
    protected void destroyApp(boolean unconditional) {
        // The unconditional flag is not checked, so this never refuses destruction.
        notifyDestroyed();
    }

    /**
     * 退出游戏
     * <p>
     * 清空Display并调用destroyApp，标准MIDP退出流程。
     */
    public void quit() {
        display.setCurrent(null);
        destroyApp(true);
    }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * <b>GameScreen2</b> 的命令监听器 实现 {@link CommandListener} 接口
 * @see CommandListener
 */
final class ScreenCommandListener implements CommandListener {

    /**
     * 监听器所在的游戏屏幕{@link GameScreen2}
     * @see GameScreen2
     */
    private final GameScreen2 owner;

    /**
     * 构造函数
     * @param parent {@link GameScreen2}
     */
    ScreenCommandListener(GameScreen2 parent) {
        owner = parent;
    }

    /**
     * 实现 {@link CommandListener}.commandAction
     * @param command 触发的命令
     * @param container 触发命令的组件
     */
    public final void commandAction(Command command, Displayable container) {
        //当前触发的是保存按钮
        if (command.getCommandType() == Command.OK) {
            // The container must be a Form whose first item is a TextField. With OK, a blank or
            // whitespace-only name does nothing and the form stays up. The name is assigned before
            // saveSettings so the new value is the one saved, then submitted and flushed. Every
            // non-OK command type runs the cancel branch.
            Form form = (Form) container;
            //获取输入框
            TextField inputField = (TextField) form.get(0);
            //如果名字不空
            if (inputField.getString().trim().length() > 0) {
                //切换会游戏界面
                Display.getDisplay(GameScreen2.ownerMidlet()).setCurrent(GameCanvas.getCanvas());
                //启用全屏
                GameCanvas.enableFullScreen();
                //更新名字
                GameScreen2.playerName = inputField.getString().trim();
                //保存到RMS
                owner.saveSettings();
                //提交名字
                GameEventSink.getInstance().submitName(GameScreen2.playerName);
                //刷新事件缓冲区
                GameEventSink.getInstance().flush();
                //转至名字输入后所显示的界面
                GameScreen2.registerListenerOf(owner);
            }
        } else { //其他情况则取消保存按钮
            //切换会游戏界面
            Display.getDisplay(GameScreen2.ownerMidlet()).setCurrent(GameCanvas.getCanvas());
            //启用全屏
            GameCanvas.enableFullScreen();
            //刷新可视范围
            GameCanvas.checkShown();
            //构造字符串
            owner.buildResultText();
            //请求重置游戏
            owner.showConfirm = true;
            //刷新事件缓冲区
            GameEventSink.getInstance().flush();
        }
    }
}

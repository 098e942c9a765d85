import javax.microedition.lcdui.Graphics;

// 游戏界面最基本的类
public interface Screen {
    /**
     * The canvas calls unload on the old screen before load on the new one. update and render run
     * on the game thread.
     */
    void unload();// 卸载资源
    
    void load();// 加载资源

    void update();// 更新

    void render(Graphics g);// 绘画

    void onKeyPressed(int keyCode);// 按键按下

    void onKeyReleased(int keyCode);// 按键放开

    void onShow();// 显示

    void onHide();// 隐藏
}

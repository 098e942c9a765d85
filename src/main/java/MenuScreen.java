/*
 * LCDUI forms shown over the game canvas, chosen by controller.screenId: 4 builds a sound on/off
 * setting and 6 asks for a name for the score table. show builds the form for the current screen
 * and registers this object as its listener. commandAction dispatches on the same screenId, and
 * each handler clears the form and hands the display back to the controller with a pendingScreen
 * to move to.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class MenuScreen implements CommandListener {
    GameCanvas controller;
    /**
     * Shared instance; closeForm sets it back to null, so the next getInstance builds a fresh one.
     */
    static MenuScreen instance=null;

    public Form form;
    Command backCommand;
    Command okCommand;

    ChoiceGroup soundChoice=null;
    TextField nameField;

    public MenuScreen(GameCanvas controller)
    {
        this.controller = controller;
     
    }
    public static MenuScreen getInstance(GameCanvas controller){
    	if(instance==null){
    		instance = new MenuScreen(controller);
    	}
    	return instance;

    }

	public void show() {
		backCommand= new Command("返回", Command.SCREEN, 1);
		switch(controller.screenId){

			case 4:
				buildSoundForm();
				break;



			case 6:
				buildNameForm();
		}
		form.addCommand(backCommand);
		form.setCommandListener(this);
	}

	void buildNameForm() {
		form = new Form("恭喜您榜上有名");
		okCommand = new Command("确定", Command.SCREEN, 1);
		// Names are limited to 4 characters.
		nameField = new TextField("姓名", "", 4, TextField.INITIAL_CAPS_WORD);

		form.append(nameField);

		form.addCommand(okCommand);

	}


	void buildSoundForm() {
		form = new Form("游戏设置");
		okCommand = new Command("确定", Command.SCREEN, 1);
		soundChoice = new ChoiceGroup("声音开关", ChoiceGroup.EXCLUSIVE);
		soundChoice.append("开", null);
		soundChoice.append("关", null);
		
		
		if(controller.midlet.soundOn)soundChoice.setSelectedIndex(0,true);
		else soundChoice.setSelectedIndex(1,true);

		form.append(soundChoice);


		form.addCommand(okCommand);

	}

	public void commandAction(Command c, Displayable d) {
		switch(controller.screenId){
		case 4:
			handleSoundCommand(c,d);
			break;
		case 6:
			handleNameCommand(c,d);
			break;


		}
	}

	/**
	 * Both OK and back return to pendingScreen 3, but only OK saves the score; a blank or
	 * all-space entry is saved under the default name.
	 */
	void handleNameCommand(Command c,Displayable d){
		if (c.equals(okCommand)) {
			String name = nameField.getString().trim();
			if (name==null||name.length()==0) name="玩家";
			GameMidlet.saveScore(name,controller.score);
		}
		closeForm();

		controller.pendingScreen = 3;
		controller.midlet.display.setCurrent(controller);

	}
	/**
	 * OK writes the choice both through GameMidlet.setSoundOn and to the midlet's soundOn field,
	 * while back discards it; both return to pendingScreen 1.
	 */
	void handleSoundCommand(Command c,Displayable d){
		if (c.equals(okCommand)) {
			if(soundChoice.getSelectedIndex()==0){
				GameMidlet.setSoundOn(true);
				controller.midlet.soundOn=true;
			}else{
				GameMidlet.setSoundOn(false);
				controller.midlet.soundOn=false;
			}
			closeForm();
			controller.pendingScreen = 1;
			controller.midlet.display.setCurrent(controller);
			


			
		}
		else if ( c.equals(backCommand)) {
			closeForm();
			controller.pendingScreen = 1;
			controller.midlet.display.setCurrent(controller);
		} 

	}

	/**
	 * Picks the fields to clear by screenId, so it must run while screenId still names the open
	 * form.
	 */
	private void closeForm() {
		switch(controller.screenId){
		case 4:
			clearSoundFields();
			break;
		case 6:
			clearNameFields();
			break;



		}
		form = null;
		  instance = null;
	    System.gc();

	}
	private void clearNameFields() {
		
		okCommand = null;
		nameField = null;
	}
	private void clearSoundFields() {
		
		okCommand = null;
		soundChoice = null;
	}




}

/*
 * Main menu list that also handles the commands of every screen it opens, using the static state
 * field to know which one is showing: 0 main menu, 1 generating, 2 about, 3 colour choice, 4
 * storage list, 5 name entry. The screen builders set state, and commandAction branches on it, so
 * a new screen needs both a state value and a branch here. The storage and name-entry screens
 * collect a slot and a file name and hand them to the canvas for saving.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuList extends List implements CommandListener
{
	private static Command backCommand;
	private static Command saveCommand;
	private static int state = 0;
	private static int selectedSlot;

	private static String pendingName = null;

	public MenuList()
	{
		super(Texts.get(10), List.IMPLICIT);
		backCommand = new Command(Texts.get(20), Command.BACK, 0);
		saveCommand = new Command(Texts.get(28), Command.OK, 0);
		showMenu(true, false);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Acts on the list's implicit select or on any command with a non-empty label. In the main
		// menu, every command other than select is treated as exit.
		if (command ==
		    List.SELECT_COMMAND || command.getLabel().length() != 0) {
			if (state == 0) { // main menu
				if (command == List.SELECT_COMMAND) {
					switch (getSelectedIndex()) {
						case 0:
							// generate
							state = 1;
							if (Main.canvas == null) {
								// The canvas is created once and then reused by later generations.
								Main.canvas = new FractalCanvas();
							}
							Main.canvas.startGenerator();
							break;
						case 1:
							// colors
							ColorStripForm form = new ColorStripForm();
							form.setCommandListener(this);
							form.addCommand(backCommand);
							form.addCommand(saveCommand);
							state = 3;
							Main.show(form);
							break;
						case 2:
							// about
							state = 2;
							Form about = new Form(Texts.get(26));
							about.append(Texts.get(0));
							about.addCommand(backCommand);
							about.setCommandListener(this);
							Main.show(about);
							break;
					}
				} else { // command == exit
					Main.midlet.destroyApp(false);
				}
			} else if (state == 2) {
				state = 0;
				Main.show(this);
			} else if (state == 3) { // colors
				if (command == saveCommand) {
					// paletteChanged is raised only when the chosen strip differs from the one
					// already applied.
					if (ColorStripForm.selectedIndex != ColorStripForm.position) {
						ColorStripForm.paletteChanged = true;
					}
					ColorStripForm.selectedIndex = ColorStripForm.position;
					Main.canvas.setPalette(ColorStripForm.selectedIndex);
					state = 0;
					setSelectedIndex(0, true);
					FractalCanvas.showAlert(Texts.get(5), null, this, AlertType.CONFIRMATION);
				} else {
					state = 0;
					Main.show(this);
					return;
				}
			} else if (state == 4) { // storage selection
				if (command == List.SELECT_COMMAND) {
					// The index follows the entries built by showStorageList: 0 is the first
					// location, and 1 is the memory card when it was listed.
					selectedSlot = ((List) displayable).getSelectedIndex();
					showNameEntry(true);
				} else {
					Main.show(Main.canvas);
					System.out.println(new StringBuffer().append("fractal state:").append(Main.canvas.appState).toString());
				}
			} else if (state == 5) { // name entry
				if (command == backCommand) {
					showStorageList();
				} else {
					// Only the name TextBox carries a save; a List reaching this branch is
					// ignored.
					if (displayable instanceof List) {
						return;
					}
					String[] paths = AppUtils.getImagePaths(selectedSlot);
					String dir = paths[0];

					String locationName = paths[1];
					TextBox tb = (TextBox) displayable;
					pendingName = tb.getString();
					if (AppUtils.isValidName(pendingName)) {
						// The path is the slot directory followed directly by the typed name.
						String path = new StringBuffer().append(dir).append(pendingName).toString();
						Main.canvas.requestSave(path, pendingName, locationName);
					} else {
						// An invalid name leaves the user on the text box, so the name can be
						// corrected.
						FractalCanvas.showAlert(Texts.get(2), null, displayable, AlertType.ERROR);
					}
				}
			}
		}
	}

	public final void showMenu(boolean fresh, boolean show)
	{
		state = 0;
		deleteAll();
		if (fresh) {
			setTitle(Texts.get(10));
			append(Texts.get(16), null);
			// The exit command is added only on a fresh build, because deleteAll removes items but
			// leaves commands on the list.
			addCommand(new Command(Texts.get(24),
					                       Command.EXIT, 0));
		} else {
			append(Texts.get(16), null);
		}
		// Item order must match the cases in commandAction: generate, colours, about.
		append(Texts.get(15), null);
		append(Texts.get(25), null);
		if (show) {
			Main.show(this);
		}
	}

	public final Displayable showNameEntry(boolean enterDialog)
	{
		if (enterDialog) {
			String[] paths = AppUtils.getImagePaths(selectedSlot);
			String dir = paths[0];
			// A fresh dialog proposes an unused name in the slot's directory; otherwise the last
			// entered name is shown again.
			pendingName = AppUtils.findUnusedName(dir);
		}
		TextBox nameBox = new TextBox(Texts.get(19), pendingName, 35, TextField.ANY);
		nameBox.addCommand(backCommand);
		nameBox.addCommand(new Command(Texts.get(27), Command.OK, 0));
		nameBox.setCommandListener(this);
		Main.show(nameBox);
		state = 5;
		return nameBox;
	}

	public final void showStorageList()
	{
		List disks = new List(Texts.get(12), List.IMPLICIT);
		disks.append(Texts.get(13), null);
		if (AppUtils.isDirectoryUsable("fileconn.dir.memorycard")) {
			disks.append(Texts.get(14), null);
		}

		disks.addCommand(backCommand);
		disks.setCommandListener(this);
		Main.show(disks);
		state = 4;
	}
}

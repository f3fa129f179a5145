/*
 * Runs one reusable form that setMode rebuilds into one of four screens: mode 2 asks for an
 * account and password and restores them from the "record_login" store, mode 3 asks for an
 * account, password and phone number, mode 5 creates a role, and mode 6 deletes a role.
 * itemStateChanged caches the choice indexes that commandAction later reads. On OK, modes 2 and 3
 * hand the input to the app, while modes 5 and 6 send a request through NetManager with this form
 * as the handler. parseResponse and onStatus process the reply and share pendingOp and failCount.
 */
package app.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.storage.RecordStoreHelper;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import prirevel.MainCanvas;
import prirevel.Prirevel;

public class AccountForm extends Form implements CommandListener, ItemStateListener, ResponseHandler {

    private ChoiceGroup roleList = null;
    private ChoiceGroup genderChoice = null;
    private ChoiceGroup jobChoice = null;
    private ChoiceGroup saveChoice = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private TextField accountField = null;
    private TextField passwordField = null;
    private TextField phoneField = null;
    private TextField nameField = null;
    private String accountText = null;
    private String passwordText = null;
    private String phoneText = null;
    private String roleName = null;
    private ServerEntry role = null;
    /**
     * Index into both the deletion ChoiceGroup and app.roleList; they stay aligned because setMode
     * appends names in app.roleList order.
     */
    private int selectedRole;
    private int genderIndex;
    private int jobIndex;
    /**
     * Selected index of saveChoice: 0 is the first option and means the password is remembered.
     */
    private int saveFlag;
    private int mode;
    /**
     * Counts consecutive phone-mismatch deletion replies; reset to 0 on the third mismatch and on
     * any onStatus call.
     */
    private int failCount;
    /**
     * Operation byte of the last parsed reply (4 create, 5 delete), kept so onStatus knows which
     * screen to reopen; 0 until the first reply.
     */
    private int pendingOp;
    private MainCanvas app = null;

    public AccountForm(MainCanvas app) {
        super(" ");
        this.selectedRole = 0;
        this.genderIndex = 0;
        this.jobIndex = 0;
        this.mode = 0;
        this.failCount = 0;
        this.saveFlag = 0;
        this.pendingOp = 0;
        this.app = app;
    }

    public void noop() {
    }

    /**
     * Drops every reference, including app, so the form must not receive commands or replies
     * afterwards.
     */
    public void release() {
        this.app = null;
        this.accountField = null;
        this.passwordField = null;
        this.phoneField = null;
        this.nameField = null;
        this.roleList = null;
        this.genderChoice = null;
        this.jobChoice = null;
        this.okCommand = null;
        this.cancelCommand = null;
        this.roleName = null;
        this.accountText = null;
        this.passwordText = null;
        this.phoneText = null;
        this.role = null;
        this.saveChoice = null;
        System.gc();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            switch (this.mode) {
                case 2:
                    this.accountText = this.accountField.getString();
                    this.passwordText = this.passwordField.getString();
                    // Storage is skipped only when both fields are empty; the app still receives
                    // the empty strings below.
                    if (!this.accountText.equals("") || !this.passwordText.equals("")) {
                        String saveFlagText;
                        // The password record is written even when not remembered; setMode simply
                        // skips restoring it unless the flag record reads "true".
                        if (this.saveFlag == 0) {
                            saveFlagText = "true";
                            this.app.rememberPassword = true;
                        } else {
                            saveFlagText = "false";
                            this.app.rememberPassword = false;
                        }

                        try {
                            byte[] accountBytes = this.accountText.getBytes("UTF-8");
                            byte[] passwordBytes = this.passwordText.getBytes("UTF-8");
                            byte[] saveFlagBytes = saveFlagText.getBytes("UTF-8");
                            RecordStoreHelper store = new RecordStoreHelper();
                            store.createStore("record_login");
                            // An existing store is overwritten in place at IDs 1 to 3; a new one
                            // gets three adds whose order must match the IDs setMode reads back (1
                            // account, 2 password, 3 flag).
                            if (store.getNumRecords() > 0) {
                                store.writeRecord(1, accountBytes);
                                store.writeRecord(2, passwordBytes);
                                store.writeRecord(3, saveFlagBytes);
                            } else {
                                store.addRecord(accountBytes);
                                store.addRecord(passwordBytes);
                                store.addRecord(saveFlagBytes);
                            }

                            store.closeStore();
                            store = null;
                        } catch (Exception e) {
                            // Storage errors are ignored.
                        }
                    }

                    this.app.userId = this.accountText;
                    this.app.userPassword = this.passwordText;
                    this.app.currentScreen = 4;
                    this.app.makeCurrent();
                    break;
                case 3:
                    this.accountText = this.accountField.getString();
                    this.passwordText = this.passwordField.getString();
                    this.phoneText = this.phoneField.getString();
                    // Exactly 11 characters are required; the field is NUMERIC with a maximum of
                    // 11, so only shorter input reaches the alert, which then returns to this
                    // form.
                    if (this.phoneText.length() == 11) {
                        this.app.registerScene.setCredentials(this.accountText, this.passwordText, this.phoneText);
                        this.app.currentScreen = 5;
                        this.app.makeCurrent();
                    } else {
                        Alert alert = new Alert("");
                        alert.setString("输入的电话号码位数应为11");
                        Prirevel.display.setCurrent(alert, this);
                    }
                    break;
                case 5:
                    this.roleName = this.nameField.getString();
                    String createGender;
                    String createClass;
                    // Gender index 0 maps to "1" and any other index to "2"; the class sent is "1"
                    // in both cases, matching the single job option.
                    if (this.genderIndex == 0) {
                        createGender = "1";
                        createClass = "1";
                    } else {
                        createGender = "2";
                        createClass = "1";
                    }

                    // The name field accepts up to 8 characters, but only 1 to 4 are sent: "abcd"
                    // (4) is sent, "abcde" (5) shows the alert.
                    if (this.roleName.length() < 5) {
                        this.app.showLoading("正在发送创建角色信息");
                        this.app.showLoadingScreen();
                        // Operation 4 matches the creation branch of parseResponse, which reads
                        // the reply because this form is passed as the handler.
                        NetManager.getInstance().send(4, this.app.userId, this.roleName, createGender, createClass, null, null, this);
                    } else {
                        Alert alert = new Alert("");
                        alert.setString("输入的用户名不能大于4个字");
                        Prirevel.display.setCurrent(alert, this);
                    }
                    break;
                case 6:
                    // selectedRole comes from itemStateChanged and stays 0 if the user never
                    // changes the selection.
                    String selectedName = this.roleList.getString(this.selectedRole);
                    String phoneNo = this.phoneField.getString();
                    this.app.showLoading("正在发送删除角色信息");
                    this.app.showLoadingScreen();
                    NetManager.getInstance().send(5, this.app.userId, selectedName, phoneNo, null, null, null, this);
                    break;
            }
        } else if (command == this.cancelCommand) {
            // The app is made current before the mode-specific screen opens.
            this.app.makeCurrent();
            switch (this.mode) {
                case 2:
                    this.app.openLoginForm();
                    break;
                case 3:
                    this.app.openLoginForm();
                    break;
                case 5:
                    this.app.openCharSelect();
                    break;
                case 6:
                    this.app.openCharSelect();
                    break;
            }
        }

    }

    /**
     * The status argument is ignored; the form reopens in deletion mode only when the last reply
     * was a deletion, otherwise in creation mode, including before any reply (pendingOp 0).
     */
    public void onStatus(int status) {
        if (pendingOp == 5) {
            this.app.openAccountForm(6);
        } else if (pendingOp == 4) {
            this.app.openAccountForm(5);
        } else {
            this.app.openAccountForm(5);
        }

        this.failCount = 0;
        Alert alert = new Alert("");
        alert.setString("处理错误");
        // The alert is shown without a next displayable, over whatever the openAccountForm call
        // made current.
        Prirevel.display.setCurrent(alert);
    }

    public void clearForm() {
        this.deleteAll();
        // A new form has no commands yet: MicroEmulator throws on removeCommand(null)
        if (this.okCommand != null) {
            // Both commands are created together in setMode, so a non-null okCommand means
            // cancelCommand is set too; removing them stops each setMode call from stacking
            // another pair.
            this.removeCommand(this.okCommand);
            this.removeCommand(this.cancelCommand);
        }
    }

    /**
     * Caches selections for the current mode only; commandAction re-reads the name field itself,
     * so roleName here is just kept in step.
     */
    public void itemStateChanged(Item item) {
        if (this.mode == 2) {
            this.saveFlag = this.saveChoice.getSelectedIndex();
        } else if (this.mode == 5) {
            this.genderIndex = this.genderChoice.getSelectedIndex();
            this.jobIndex = this.jobChoice.getSelectedIndex();
            this.roleName = this.nameField.getString();
        } else if (this.mode == 6) {
            this.selectedRole = this.roleList.getSelectedIndex();
        }

    }

    /**
     * Returns 0 when the reply is handled and -3 for an unknown operation or status; the first
     * byte is stored in pendingOp before anything else is read.
     */
    public int parseResponse(PacketReader reader) throws Exception {
        int state = 0;
        this.pendingOp = reader.readUnsignedByte();
        if (this.pendingOp == 5) {
            int statusCode = reader.readUnsignedByte();
            if (statusCode == TokenCodes.SUCCESS) {
                // Removing by selectedRole assumes app.roleList still has the order used to build
                // the deletion list in setMode.
                this.app.roleList.removeElementAt(this.selectedRole);
                this.app.currentScreen = 6;
                this.app.makeCurrent();
                this.app.displayName = "角色名称";
                this.app.showLoading("删除角色成功");
            } else if (statusCode == TokenCodes.PHONE_MISMATCH) {
                this.app.showLoading("删除角色失败: " + statusCode);
                ++this.failCount;
                // The first two mismatches throw a bare Exception to the caller. On the third,
                // failCount reaches 3, so the form reopens with the wrong-phone alert and the
                // count resets: the sequence 1 throws, 2 throws, 3 alerts.
                if (this.failCount < 3) {
                    throw new Exception();
                }

                this.app.openAccountForm(6);
                this.failCount = 0;
                Alert alert = new Alert("");
                alert.setString("输入的电话号码错误");
                Prirevel.display.setCurrent(alert);
            } else {
                state = -3;
            }
        } else if (this.pendingOp == 4) {
            int statusCode = reader.readUnsignedByte();
            if (statusCode == TokenCodes.SUCCESS) {
                // A successful creation carries four strings in this fixed order, which become the
                // new ServerEntry.
                String roleLabel = reader.readString();
                String roleSex = reader.readString();
                String roleJob = reader.readString();
                String roleMapCode = reader.readString();
                this.app.roleList.addElement(new ServerEntry(roleLabel, roleSex, roleJob, roleMapCode));
                this.app.currentScreen = 6;
                this.app.makeCurrent();
                this.app.showLoading("创建角色成功");
            } else {
                this.app.showLoading("创建角色失败: " + statusCode);
                // Only NAME_EXISTS reopens the creation form; other failure codes fall through to
                // -3.
                this.failCount = 0;
                if (statusCode == TokenCodes.NAME_EXISTS) {
                    this.app.openAccountForm(5);
                    Alert alert = new Alert("");
                    alert.setString("已存在这个角色名");
                    Prirevel.display.setCurrent(alert);
                } else {
                    state = -3;
                }
            }
        } else {
            state = -3;
        }

        return state;
    }

    /**
     * Rebuilds the items for the given mode and always adds fresh OK and Cancel commands at the
     * end; modes other than 2, 3, 5 and 6 leave the form empty but still add commands.
     */
    public void setMode(int mode) {
        this.mode = mode;
        // Maximum lengths of the text fields and the phone field.
        int maxTextLength = 8;
        int phoneFieldLength = 11;
        switch (mode) {
            case 2:
                this.clearForm();
                // Restore the saved login from the record store.
                RecordStoreHelper store = new RecordStoreHelper();
                store.createStore("record_login");
                int numRecords = store.getNumRecords();
                String storedAccount = "";
                String storedPassword = "";
                if (numRecords > 0) {
                    try {
                        // Records are read as 3 (flag), then 1 (account), then 2 (password); if a
                        // read throws, the values read so far are kept, so a failure on the flag
                        // record leaves both fields empty.
                        String storedSaveFlag = new String(store.getRecord(3), "UTF-8");
                        storedAccount = new String(store.getRecord(1), "UTF-8");
                        if (storedSaveFlag.equals("true")) {
                            storedPassword = new String(store.getRecord(2), "UTF-8");
                        } else {
                            storedPassword = "";
                        }
                    } catch (Exception e) {
                        // Storage errors are ignored.
                    }
                } else {
                    storedAccount = "";
                    storedPassword = "";
                }

                store.closeStore();
                store = null;
                this.accountField = new TextField("请输入您的帐号:", storedAccount, maxTextLength, TextField.ANY);
                this.passwordField = new TextField("请输入您的密码:", storedPassword, maxTextLength, TextField.ANY);
                this.append(this.accountField);
                this.append(this.passwordField);
                this.saveChoice = new ChoiceGroup("是否保存密码", Choice.EXCLUSIVE);
                this.saveChoice.append("是", null);
                this.saveChoice.append("否", null);
                this.append(this.saveChoice);
                this.setItemStateListener(this);
                // The first (remember) option starts selected, so saveFlag starts at 0 whatever
                // the stored flag says.
                this.saveFlag = 0;
                break;
            case 3:
                this.clearForm();
                this.accountField = new TextField("请输入您的帐号:", "", maxTextLength, TextField.ANY);
                this.passwordField = new TextField("请输入您的密码:", "", maxTextLength, TextField.ANY);
                this.phoneField = new TextField("请输入您的手机号:", "", phoneFieldLength, TextField.NUMERIC);
                this.append(this.accountField);
                this.append(this.passwordField);
                this.append(this.phoneField);
                break;
            case 5:
                this.clearForm();
                this.nameField = new TextField("请输入您想创建的角色名称:", "", maxTextLength, TextField.ANY);
                this.genderChoice = new ChoiceGroup("请选择您想创建的角色的性别", Choice.EXCLUSIVE);
                this.genderChoice.append("男", null);
                this.genderChoice.append("女", null);
                this.jobChoice = new ChoiceGroup("请选择您想创建的角色的职业", Choice.EXCLUSIVE);
                this.jobChoice.append("战士", null);
                this.append(this.nameField);
                this.append(this.genderChoice);
                this.append(this.jobChoice);
                this.setItemStateListener(this);
                this.genderIndex = 0;
                this.jobIndex = 0;
                break;
            case 6:
                this.clearForm();
                this.roleList = new ChoiceGroup("请输入您想删除的角色名称:", Choice.EXCLUSIVE);

                // Names are appended in app.roleList order so that a choice index can later remove
                // the same entry from app.roleList.
                for (int roleIndex = 0; roleIndex < this.app.roleList.size(); ++roleIndex) {
                    this.role = (ServerEntry) this.app.roleList.elementAt(roleIndex);
                    this.roleList.append(this.role.getName(), null);
                }

                this.append(this.roleList);
                this.phoneField = new TextField("请输入您的手机号:", "", phoneFieldLength, TextField.NUMERIC);
                this.append(this.phoneField);
                this.setItemStateListener(this);
                // Resets to match the first choice, which an EXCLUSIVE ChoiceGroup selects by
                // default.
                this.selectedRole = 0;
                break;
        }

        this.okCommand = new Command("确定", Command.OK, 1);
        this.cancelCommand = new Command("取消 ", Command.CANCEL, 1);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }
}

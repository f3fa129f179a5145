/*
 * Drives a single LCDUI form that is rebuilt for one of four entry modes, chosen by the mode
 * passed to setMode: 50 takes a name, 54 takes message text for a channel, 70 takes a price for
 * one stall item, and 73 takes a stall title. setMode must run before the form is shown, because
 * it creates the text field and the OK/cancel commands that commandAction compares against and
 * reads. On OK, commandAction validates the text, writes into game.messageBar, and either shows an
 * alert over this form or sends a request through NetManager with this form as the reply handler.
 * Replies to tags 47, 51 and 52 arrive in parseResponse, which updates messageBar or the game's
 * error flags and returns to the canvas with makeCurrent.
 */
package app.player;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.game.level.MapScene;
import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.stats.StatsBase;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import prirevel.MainCanvas;
import prirevel.Prirevel;

public class InputForm
extends Form
implements CommandListener, ResponseHandler{
    
    /**
     * Compared by identity in commandAction, so any other command, including cancelCommand, takes
     * the cancel branch.
     */
    private Command okCommand                   = null;
    private Command cancelCommand               = null;
    
    /**
     * Set by setMode; commandAction acts only for 50, 54, 70 and 73 and ignores any other value.
     */
    private int     inputMode;
    /**
     * Channel number 1 to 6 from setMode; it picks the field label here and the request and prefix
     * used on OK in mode 54.
     */
    private int     chatChannel;
    private TextField inputField                = null;
    private TextField chatField                 = null;
    
    /**
     * Position of the item in messageBar.stallItems and stallPrices that mode 70 reads and writes.
     */
    private int       itemIndex;
    
    /**
     * Set once here and dropped by clearRefs, after which neither commandAction nor setMode can be
     * used, since both read it.
     */
    private MainCanvas game        = null;
    
    /**
     * Starts with an empty title and no items or commands, so setMode must run before the form is
     * displayed.
     */
    public InputForm(MainCanvas game0){
        
        super("");
        
        itemIndex = 0;
        
        inputMode   = 0;
        chatChannel = 0;
        
        inputField = null;
        chatField  = null;
        
        game = game0;
        
    }
    
    /**
     * Linear scan that returns true at the first RankEntry whose name equals the given one, and
     * false for an empty vector. Every element must be a RankEntry and name must not be null.
     */
    private boolean containsName(Vector rankList0, String name){
        
        boolean exist = false;
        
        for(int i = 0; i < rankList0.size(); i++){
            
            if(name.equals(((RankEntry)rankList0.elementAt(i)).getName())){
                exist = true;
                break;
            }else{
                exist = false;
            }
            
        }
        
        return exist;
        
    }
    
    /**
     * Echoes the private line locally, then sends tag 52 to the recipient in messageBar.footer with
     * the text in messageBar.hint.
     */
    public void sendChat(){
        
        // The player's position is read at send time and goes out as the x and y of request 52.
        int x = MapScene.getInstance().role.getX();
        int y = MapScene.getInstance().role.getY();
        
        // The echo is added before the request is sent, so it appears whatever the reply turns out
        // to be.
        game.addMessage("\u3010\u79C1\u3011" + game.messageBar.footer + "<\uFF1A" + game.messageBar.hint);
        NetManager.getInstance().send( 52, x, y, 0, 0, 0, 0, 
                game.userId, game.roleName, game.mapCode, game.messageBar.hint, game.messageBar.footer, null,
                this);
        
    }
    
    /**
     * Kept empty; showing the form needs no extra work.
     */
    public void onShown()
    {
        
    }
    
    /**
     * Drops the command, field and canvas references; the form must not receive commands after
     * this.
     */
    public void clearRefs(){
        
        okCommand = null;
        cancelCommand = null;
        
        inputField = null;
        chatField  = null;
        
        game = null;
        
    }
    
    public void commandAction(Command command, Displayable displayable){
        
        if(command == okCommand){
            
            // Read once and used by whichever request the current mode sends.
            int x = MapScene.getInstance().role.getX();
            int y = MapScene.getInstance().role.getY();
            
            switch(inputMode){
                
                case 50:
                    
                    // errorCode 2 is what the duplicate check below sets, so a second OK in that
                    // state stores the text in history instead of sending it.
                    if(game.errorCode == 2){
                        
                        if(!inputField.getString().equals("")){
                            
                            // Keeps history at three entries at most: with three stored, the
                            // oldest at index 0 is removed before appending, so the size goes 3,
                            // 2, 3.
                            if(game.messageBar.history.size() >= 3){
                                game.messageBar.history.removeElementAt(0);
                            }
                            
                            game.messageBar.history.addElement(inputField.getString());
                            
                        }else{
                            
                            Alert alert = new Alert("");
                            alert.setString("\u8BF7\u8F93\u5165\u73A9\u5BB6\u7684\u540D\u5B57\uFF01");
                            // Passing this form as the next displayable brings the user back to
                            // the same field once the alert is dismissed.
                            Prirevel.display.setCurrent(alert, this);
                            
                        }
                        
                    }else{
                        
                        String input = inputField.getString();
                        
                        if(!input.equals("")){
                            
                            // A name already in messageBar.buffer sets errorCode 2 instead of sending
                            // request 47.
                            if(containsName(game.messageBar.buffer, input)){
                                
                                game.errorCode = 2;
                                game.showMessage = true;
                                
                            }else{
                                
                                // The reply arrives in parseResponse case 47, which appends the
                                // new RankEntry to messageBar.buffer.
                                NetManager.getInstance().send(47, x, y, 1L, 
                                        game.userId, game.roleName, 
                                        input, this);
                                
                            }
                            
                        }else{
                            
                            Alert alert = new Alert("");
                            alert.setString("\u8BF7\u8F93\u5165\u73A9\u5BB6\u7684\u540D\u5B57\uFF01");
                            Prirevel.display.setCurrent(alert, this);
                            
                        }
                        
                    }
                    
                    // The canvas returns only for non-empty text; empty text leaves the alert and
                    // then this form up for another try. After a send, this happens before the
                    // reply arrives.
                    if(!inputField.getString().equals("")){
                        game.makeCurrent();
                    }
                    
                    break;
                
                case 54:
                    
                    if(chatField != null){
                        
                        if(!chatField.getString().equals("")){
                            
                            // The text is stored in messageBar.hint before sending, because sendChat
                            // and the echoed line read it from there.
                            game.messageBar.hint = chatField.getString();
                            
                            int    channel     = 0;
                            String channelName = null;
                            
                            // Maps the form's channel to the number sent with tag 51: 1 goes out
                            // as 2, 2 as 1, 4 as 3 and 5 as 4. Channels 3 and 6 get no mapping
                            // because they go through tag 52.
                            switch(chatChannel){
                                
                                case 1: channel = 2; channelName = "\u3010\u5168\u3011";  break;
                                case 2: channel = 1; channelName = "\u3010\u533A\u3011";  break;
                                case 4: channel = 3; channelName = "\u3010\u961F\u3011";  break;
                                case 5: channel = 4; channelName = "\u3010\u5E2E\u3011";  break;
                                
                            }
                            
                            // Channel 3 sends only while game.dialogVisible is true; otherwise
                            // nothing is sent or echoed, though messageBar.hint was already
                            // updated.
                            if(chatChannel == 3){
                                
                                if (game.dialogVisible) {
                                    sendChat();
                                }
                                
                            }else if (chatChannel == 6)
                            {
                            	// Channel 6 sends the same tag 52 as sendChat, but to this fixed
                            	// recipient instead of messageBar.footer.
                            	String recipient="G M";
                            	
                            	game.addMessage("\u3010\u79C1\u3011" + recipient + "<\uFF1A" + game.messageBar.hint);
                                NetManager.getInstance().send( 52, x, y, 0, 0, 0, 0, 
                                        game.userId, game.roleName, game.mapCode, game.messageBar.hint, recipient, null,
                                        this);
                            }else{
                                
                                // Shared channels echo the line locally with the channel prefix
                                // and the sender's own role name, then send tag 51 with the mapped
                                // channel in the fourth argument.
                                game.addMessage(channelName + game.roleName + "\uFF1A" + game.messageBar.hint);
                                NetManager.getInstance().send( 51, x, y, channel, 0, 0, 0, 
                                        game.userId, game.roleName, game.mapCode, game.messageBar.hint, null, null,
                                        this);
                                
                            }
                            
                        }else{
                            
                            Alert alert = new Alert("");
                            alert.setString("\u8BF7\u8F93\u5165\u804A\u5929\u4FE1\u606F\uFF01");
                            Prirevel.display.setCurrent(alert, this);
                            
                        }
                        
                    }
                    
                    if(!chatField.getString().equals("")){
                        game.makeCurrent();
                    }
                    
                    break;
                
                case 70:  // input price
                    
                    // Price mode reads the numeric field and accepts only a value of zero or more.
                    String input = inputField.getString();
                    
                    // A lone minus sign is rejected with the empty case, since a numeric field can
                    // hold one and it cannot be parsed as a number.
                    if(input.equals("") || input.equals("-")){
                        
                        Alert alert = new Alert("");
                        alert.setString("请输入价格！");
                        Prirevel.display.setCurrent(alert, this);
                        
                    }else{
                        
                        int price = Integer.parseInt(input);
                        
                        // Negative numbers show an alert and keep the form up for correction.
                        if(price < 0){
                            
                            Alert alert = new Alert("");
                            alert.setString("价格不能为负值");
                            Prirevel.display.setCurrent(alert, this);
                            
                        }else{
                            
                            // The price is stored as a string in the slot chosen by itemIndex from
                            // setMode, so that index must be valid for messageBar.stallPrices.
                            game.messageBar.stallPrices[itemIndex] = String.valueOf(price);
                            
                            // After the price is stored, the stall is flagged active and openStall
                            // is called with 68.
                            game.messageBar.active = true;
                            game.openStall(68, 0);
                            
                        }
                        
                        // Example: "-5" raises the alert and stays here, while "120" stores "120"
                        // at itemIndex and returns to the canvas.
                        if(price >= 0){
                            game.makeCurrent();
                        }
                        
                    }
                    
                    break;
                    
                case 73:
                    
                    // Any text, including empty, becomes messageBar.title; openStall is then
                    // called with 74 and the form always closes.
                    game.messageBar.title = inputField.getString();
                    game.openStall(74, 0);
                
                    game.makeCurrent();
                    
                    break;
                
            }
            
        }else{
            
            // Any command other than okCommand returns to the canvas for the four known modes
            // without changing any state.
            switch(inputMode){
                
                case 50:
                    
                    game.makeCurrent();
                    
                    break;
                    
                case 54:
                    
                    game.makeCurrent();
                    
                    break;
                    
                case 70:
                    
                    game.makeCurrent();
                    
                    break;
                    
                case 73:
                    
                    game.makeCurrent();
                    
                    break;
                
            }
            
        }
    
    }
    
    /**
     * Forwards to the canvas with status 0 whatever value arrives.
     */
    public void onStatus(int status)
    {
        game.onStatus(0);
    }
    
    /**
     * Removes every item, then the command pair left by the previous setMode.
     */
    public void clearItems(){
        
        deleteAll();
        
        // MicroEmulator throws on removeCommand(null): a new form has no commands yet.
        if(okCommand == null) return;
        
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        
    }
    
    /**
     * Reads a tag byte, then a status byte for tags 47, 51 and 52. It returns 0 once a reply is
     * handled and -2 for a status other than the ones listed; unknown tags return 0 without
     * reading further.
     */
    public int parseResponse(PacketReader pr) throws Exception{
        
        int  next    = 0;
        int  v2      = -1;
        
        int  tag     = -1;
        int  status = -1;
        
        tag = pr.readUnsignedByte();
        
        switch(tag){
            
            case 47:
                
                status = pr.readUnsignedByte();
                
                if(status == TokenCodes.REPLY_OK){
                
                    // The fields are read in reply order: a string, then two ints that become the
                    // second and third constructor arguments as strings.
                    RankEntry newEntry = new RankEntry(pr.readString(), String.valueOf(pr.readIntString()), String.valueOf(pr.readIntString()));
                    
                    game.messageBar.buffer.addElement(newEntry);
                    
                    game.makeCurrent();
                    
                }else if(status == TokenCodes.NO_SUCH_PLAYER){
                    
                    // NO_SUCH_PLAYER maps to errorCode 0 and PLAYER_OFFLINE to errorCode 1, and
                    // showMessage is raised for the canvas in both cases.
                    game.errorCode = 0;
                    game.showMessage = true;
                    
                    game.makeCurrent();
                    
                }else if(status == TokenCodes.PLAYER_OFFLINE){
                    
                    game.errorCode = 1;
                    game.showMessage = true;
                    
                    game.makeCurrent();
                    
                }else{
                    
                    next = -2;
                    
                }
                
                break;
                
            case 51:
                
                status = pr.readUnsignedByte();
                
                if(status == TokenCodes.REPLY_OK){
                    
                    int      channel = 0;
                    // Reply layout: a count, then that many pairs of channel int and text. All
                    // pairs are read before any line is added.
                    int      length  = pr.readIntString();
                    
                    String[] lines    = new String[length];
                    int[]    channels = new int[length];
                    
                    String   channelName = "";
                    
                    for(int i = 0; i < length; i++){
                        
                        channels[i] = pr.readIntString();
                        lines[i]  = pr.readString();
                        
                    }
                    
                    for(int j = 0; j < length; j++){
                        
                        channel = channels[j];
                        
                        // channelName is not reset per entry. An unknown channel reuses the previous
                        // entry's prefix, or "" if it is the first.
                        switch(channel){
                            
                            case 1:  channelName = "\u3010\u5168\u3011"; break;
                            case 2:  channelName = "\u3010\u533A\u3011"; break;
                            case 4:  channelName = "\u3010\u961F\u3011"; break;
                            case 5:  channelName = "\u3010\u5E2E\u3011"; break;
                            default: 
                                
                                break;
                            
                        }
                            
                        game.addMessage(channelName + lines[j]);
                        
                    }
                    
                    game.makeCurrent();
                    
                }else{
                    
                    next = -2;
                    
                }
                
                break;
                
            case 52:
                
                status = pr.readUnsignedByte();
                
                if(status == TokenCodes.REPLY_OK){
                        
                    // Reply layout: a count followed by that many strings, each added to the
                    // message list unchanged and in order.
                    int    itemCount = pr.readIntString();
                    String lines[]   = new String[itemCount];
                    
                    for(int k = 0; k < itemCount; k++){
                        
                        lines[k] = pr.readString();
                        
                    }
                    
                    for(int j = 0; j < itemCount; j++){
                        
                        game.addMessage(lines[j]);
                        
                    }
                    
                    game.makeCurrent();
                    
                }else if(status == TokenCodes.NO_SUCH_PLAYER){
                    
                    // Same error mapping as tag 47: errorCode 0 for NO_SUCH_PLAYER, 1 for
                    // PLAYER_OFFLINE.
                    game.errorCode = 0;
                    game.showMessage = true;
                    
                    game.makeCurrent();
                    
                }else if(status == TokenCodes.PLAYER_OFFLINE){
                    
                    game.errorCode = 1;
                    game.showMessage = true;
                    
                    game.makeCurrent();
                    
                }else{
                    
                    next = -2;
                    
                }
                
                break;
                
            default:
                
                break;
            
        }
        
        return next;
        
    }
    
    /**
     * Stores mode, channel and index, rebuilds the field for the four known modes, then attaches a
     * new command pair and registers this form as listener. The index matters only for mode 70.
     */
    public void setMode(int mode, int channel, int index){
        
        inputMode = mode;
        chatChannel = channel;
        itemIndex = index;
        switch(inputMode){
            
            case 50:
                
                clearItems();
                
                setTitle("\u8BF7\u8F93\u5165\u73A9\u5BB6\u7684\u540D\u5B57");
                // Name field holding at most 8 characters.
                inputField = new TextField("\u540D\u5B57 ", "", 8, TextField.ANY);
                append(inputField);
                
                break;
                
            case 54:
                
                clearItems();
                
                setTitle("\u8BF7\u8F93\u5165\u804A\u5929\u4FE1\u606F");
                
                String label = "";
                
                // Picks the field label for channels 1 to 6; any other channel leaves the label
                // empty.
                switch(channel){
                    
                    case 1: label = "\u3010\u5168\u4F53\u3011"; break;
                    case 2: label = "\u3010\u533A\u57DF\u3011"; break;
                    case 3: label = "\u3010\u79C1\u804A\u3011"; break;
                    case 4: label = "\u3010\u961F\u4F0D\u3011"; break;
                    case 5: label = "\u3010\u5E2E\u6D3E\u3011"; break;
                    case 6: label = "\u3010G M\u3011"; break;
                    
                }
                
                // Message text may be up to 400 characters.
                chatField = new TextField(label, "", 400, TextField.ANY);
                append(chatField);
                
                break;
                
            case 70:
                
                clearItems();
                
                // index must be valid in messageBar.stallItems, whose elements must be StatsBase. The
                // current price comes from getHp.
                int currentPrice = ((StatsBase)game.messageBar.stallItems.elementAt(index)).getHp();
                setTitle("\u8BF7\u8F93\u5165" + "\u9053\u5177" + "\u7684\u4ef7\u683c");
                // Numeric field pre-filled with the current price, holding at most 7 characters.
                inputField = new TextField("\u4ef7\u683c ", String.valueOf(currentPrice), 7, TextField.NUMERIC);
                append(inputField);
                
                String itemName = null;
                
                break;
                
            case 73:
                
                clearItems();
                setTitle("\u8bf7\u8f93\u5165\u6446\u644a\u7684\u540d\u79f0");
                
                String temp2 = "";
                
                String oldName = null;
                
                if(game.messageBar.title != null){
                    
                    oldName = game.messageBar.title;
                    
                }
                
                // Title field starts empty and holds at most 4 characters.
                inputField = new TextField("\u644a\u540d ", "", 4, TextField.ANY);
                append(inputField);
                
                break;
                
        }
            
        // New Command objects are made on each call, so the identity test in commandAction matches
        // only the pair from the latest call; clearItems removed the old pair first.
        okCommand     = new Command("\u786E\u5B9A", Command.OK, 1);
        cancelCommand = new Command("\u53D6\u6D88 ", Command.OK, 1);
        
        addCommand(okCommand);
        addCommand(cancelCommand);
        
        setCommandListener(this);
        
    }
    
}

/*
 * Draws and drives a panel that lists names with levels on MainCanvas and fetches details for the
 * chosen name. loadResources must run before paint, since it loads the two images and takes the
 * name and level arrays from messageBar. onKey passes keys to handleKey only while no request is
 * pending, and handleKey moves the selection, closes the panel or sends request 88. parseResponse
 * sorts the reply entries into messageBar.entries and opens the equip view, or raises a flag that
 * paint shows as a status box. The chosen name is names[selectedRow + scrollOffset], where
 * selectedRow is the row within the window and scrollOffset is the first index shown.
 */
package app.player;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.level.MapScene;
import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.stats.StatsBase;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

/**
 * Scrolling list of names and levels, showing at most visibleRows at once. Selecting a name sends
 * request 88, whose reply fills messageBar.entries.
 */
public class PlayerListPanel implements ResponseHandler
{
    private MainCanvas canvas = null;
    private Image      frameImage    = null;
    private Image      titleImage    = null;
    private int        originX = 0;
    private int        originY = 0;
    /**
     * Vertical distance in pixels between drawn rows.
     */
    private int        rowHeight = 19;
    /**
     * Highlighted row within the visible window, kept between 0 and visibleRows - 1.
     */
    private int        selectedRow = 0;
    /**
     * Index of the first name drawn; handleKey keeps it at or below names.length - visibleRows.
     */
    private int        scrollOffset = 0;
    private String[]   names        = null;
    /**
     * Parallel to names; it must be at least as long, because paint reads the same index from
     * both.
     */
    private String[]   levels       = null;
    private int        visibleRows = 5;
    /**
     * Set when request 88 is sent and cleared by its reply; while it is true, keys are ignored and
     * a status box is drawn.
     */
    private boolean    busy = false;
    /**
     * Set by a failed reply; drawStatus clears it only when blinkTicks reaches 30.
     */
    private boolean    offline = false;
    private int        blinkTicks = 0;
    
    public PlayerListPanel(MainCanvas c) {
        this.canvas = c;
    }
    
    /**
     * Drops the list arrays and both images, so loadResources must run again before the panel is
     * drawn.
     */
    public void releaseImages()
    {
        names = null;
        levels = null;
        frameImage = null;
        titleImage = null;
        System.gc();
    }
    
    public void release()
    {
        canvas = null;
        System.gc();
    }
    
    /**
     * With the origin (22, 35) set in loadResources, the text lands at (22+28+9, 35+80+11-45) =
     * (59, 81), and the blinking dots 70 pixels further right at x 129.
     */
    private void drawStatus(Graphics graphics, String status){
        
        int boxX = originX + 28;
        int boxY = originY + 80;
        
        int gapX     = 9;
        int gapY     = 11;
        
        ScreenRenderer.getInstance().drawBackgroundBox(graphics);
        ScreenRenderer.getInstance().drawText(graphics, status, boxX + gapX, boxY + gapY - 45, 0xD7D7D7, Graphics.TOP|Graphics.LEFT);
        // Only this one status string blinks, and blinkTicks advances only while it is drawn, once
        // per paint call.
        if(status.equals("\u6570\u636E\u5904\u7406\u4E2D")){
            
            // The dots are drawn on even ticks and hidden on odd ones.
            if(blinkTicks % 2 == 0){
                
                graphics.setClip(0, 0, 176, 208);
                ScreenRenderer.getInstance().drawText(graphics, "....", boxX + gapX + 70, boxY + gapY - 45, 0xD7D7D7, Graphics.TOP|Graphics.LEFT);
                
            }
            
            blinkTicks ++;
            
            // At 30 ticks the counter restarts and the offline flag is cleared.
            if(blinkTicks == 30){
                
                offline     = false;
                blinkTicks = 0;
                
            }
            
        }
        
    }
    
    /**
     * Kept empty; status changes need no handling here.
     */
    public void onStatus(int i)
    {
    }
    
    public void loadResources()
    {
        this.frameImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/butl2.bin", 0);
        this.titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");

        // Fixed origin that the row and status positions are offset from.
        originX = 22;
        originY = 35;
        
        // The arrays are shared with messageBar, not copied, and are cleared together on close or
        // success.
        if (this.canvas.messageBar.labels != null)
        {
            this.names = this.canvas.messageBar.labels;
        }
        
        if (this.canvas.messageBar.values != null)
        {
            this.levels = this.canvas.messageBar.values;
        }
        
    }
    
    public void paint(Graphics g) {
        int padx = 32;
        int pady = 36;
        
        // The frame and title are drawn on every call, even when there is no list.
        ScreenRenderer.getInstance().drawDialog(g, titleImage, "\u73A9 \u5BB6", 8, 0xFFF799, Graphics.TOP|Graphics.LEFT);
        ScreenRenderer.getInstance().drawDigitCounters(g, frameImage, 176, 208, 6, 0, 1, -1, 2, 60);
        
        if (this.names == null) {
            return;
        }
        
        g.setClip(0, 0, 176, 208);
        
        int row = 0;
        
        // Draws min(names.length, visibleRows) rows, row i showing names[i + scrollOffset].
        // Example: with 8 names and scrollOffset 3, indices 3 to 7 are shown.
        for (int i = 0; i < (this.names.length > visibleRows ? this.visibleRows : this.names.length); i++, row++) {

            int rowOffset = 0;
        
            int color = 0xD7D7D7;
            
            // row always equals i, so the highlight goes to the row matching selectedRow.
            if (selectedRow == row) {
                color = 0xffff00;
            }
            
            ScreenRenderer.getInstance().drawText(g, names[i + scrollOffset], 
                (originX + padx) - 16, 
                originY + pady + (i + rowOffset) * rowHeight, 
                color, Graphics.TOP|Graphics.LEFT);
          
            // The level column sits 60 pixels to the right of the name, on the same row.
            ScreenRenderer.getInstance().drawText(g, "Lv  " + levels[i + scrollOffset], 
                    (originX + padx + 60) - 16, 
                    originY + pady + (i + rowOffset) * rowHeight, 
                    color, Graphics.TOP|Graphics.LEFT);

        }
        
        // Status boxes are drawn after the rows so they sit on top of the list.
        if(busy){
            
            drawStatus(g, "\u6570\u636E\u5904\u7406\u4E2D" );
            
        }
        
        if(offline){
            
            drawStatus(g, "\u73A9\u5BB6\u4E0D\u5728\u7EBF" );
            
        }
        
    }
    
    /**
     * Handles key codes -7 (close), -6 and 8 (request), 1 (up) and 6 (down); other codes do
     * nothing.
     */
    private void handleKey(int key) {
        switch (key) {
            // Close: drops both arrays here and in messageBar, then sets subScreen to -1.
            case -7:
                this.names = null;
                this.levels = null;
                this.canvas.messageBar.labels = null;
                this.canvas.messageBar.values = null;
                this.canvas.subScreen = -1;
                break;
                
            case -6:
            case 8:
                if (this.names != null) {
                    // busy is set before sending, so further keys are dropped until parseResponse
                    // clears it.
                    busy = true;
                    
                    int x = MapScene.getInstance().role.getX();
                    int y = MapScene.getInstance().role.getY();
                    
                    NetManager.getInstance().send( 
                        88, x, y, 0, 0, 0, 0, 
                        this.names[selectedRow + this.scrollOffset], this.canvas.userId, this.canvas.roleName, this.canvas.mapCode, null, null, this);
                    
                }
                break;
                
            case 1:
                if  (this.names != null) {
                    // Moves the highlight first and scrolls only once it is on the top row.
                    if (selectedRow > 0) {
                        selectedRow--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }         
                }
                break;
                
            case 6:
                if (this.names != null) {
                    // Moves the highlight down within the window and the list, then scrolls until
                    // the last name is visible. Example: with 8 names, selectedRow stops at 4 and
                    // scrollOffset then goes up to 3; with 3 names, selectedRow stops at 2 and 3 -
                    // 5 < 0 prevents scrolling.
                    if (selectedRow < this.visibleRows - 1 && selectedRow < names.length - 1) {
                        selectedRow++;
                    } else if (scrollOffset < names.length - visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            default:
        }
    }
    
    /**
     * Handles only tag 88 and returns 0 in every case.
     */
    public int parseResponse(PacketReader pr) throws Exception
    {
        int  next    = 0;
        int  v2      = -1;
        
        int  tag     = -1;
        int  status = -1;
        
        tag = pr.readUnsignedByte();
        
        switch(tag){
            
            case 88:
                
                status = pr.readUnsignedByte();
               
                if(status == TokenCodes.REPLY_OK){
                 
                    // Reply layout: map name, player name, a count, then per entry a long
                    // timestamp, a data name, and two ints for hp and gold.
                    String mapname    = pr.readString();
                    String playername = pr.readString();
                    int    length     = pr.readIntString();

                    // A new 8-slot array replaces the old one on every successful reply, so slots
                    // not filled by this reply stay null.
                    canvas.messageBar.entries = new StatsBase[8];
                    
                    for(int i = 0; i < length; i++){
                        
                        long time = pr.readLongString();
                        String dataName = pr.readString();
                        
                        int hp = pr.readIntString();
                        int gold = pr.readIntString();
                        
                        StatsBase entry = null;
                        
                        // Each entry is built from its data name and then given the timestamp, hp
                        // and gold read just before.
                        entry = StatsBase.create(dataName);
                        entry.setTimestamp(time);
                        entry.setHp(hp); // hp
                        entry.setGold(gold); // gold
                        
                        // Slots by type: "1" to 0, "2" to 1, "3" to 2, "4" to 4, the first "5" to
                        // 3 and later ones to 5, the first "6" to 6 and later ones to 7. A
                        // repeated single-slot type overwrites the earlier entry, and other types
                        // are not stored.
                        if(entry.getType().equals("1")){
                            
                            canvas.messageBar.entries[0] = entry;
                            
                        }
                        
                        if(entry.getType().equals("2")){
                            
                            canvas.messageBar.entries[1] = entry;
                            
                        }
                        
                        if(entry.getType().equals("3")){
                            
                            canvas.messageBar.entries[2] = entry;
                            
                        }
                        
                        if(entry.getType().equals("5")){
                            
                            if(canvas.messageBar.entries[3] == null){
                                
                                canvas.messageBar.entries[3] = entry;
                                
                            }else{
                                
                                canvas.messageBar.entries[5] = entry;
                                
                            }
                            
                        }
                        
                        if(entry.getType().equals("4")){
                            
                            canvas.messageBar.entries[4] = entry;
                            
                        }
                        
                        if(entry.getType().equals("6")){
                            
                            if(canvas.messageBar.entries[6] == null){
                                
                                canvas.messageBar.entries[6] = entry;
                                
                            }else{
                                
                                canvas.messageBar.entries[7] = entry;
                                
                            }
                            
                        }
                        
                    }
                
                    // busy is cleared before the equip view opens, so keys reach this panel again
                    // afterwards.
                    busy = false;
                
                    canvas.openEquip(mapname, playername, 1);
                    
                    // On success the list is dropped here and in messageBar, so paint draws only the
                    // frame.
                    names = null;
                    levels = null;
                    
                    this.canvas.messageBar.labels = null;
                    this.canvas.messageBar.values = null;
                    
                }else{
                    
                    // On failure the list stays loaded, so another name can be picked once busy is
                    // cleared.
                    busy      = false;
                    offline = true;
                    
                }
                
                break;
                
        }
        
        return next;
        
    }
    
    public void onKey(int k)
    {
        // Keys are ignored while request 88 is pending.
        if (!busy) handleKey(k);  
    }  

}

/*
 * Runs the two-player Bluetooth setup screen: it shows a create/join/back menu, then either hosts
 * a session and streams the current level to the peer, or joins one and rebuilds the level from
 * what arrives. Outgoing messages are built field by field with appendField, separated by ':' and
 * closed by ';' in endMessage, which writes the text to every channel. On each side a reader
 * thread passes each received chunk to onReceive, which buffers it, cuts off the first
 * ';'-terminated message, splits it into fields and lets applyMessage act on the leading type
 * number. syncStep selects what paint draws, and the public send methods reuse the same framing
 * during play to keep the two units in step.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that serves both as the menu and as the transfer progress display; key events
 * drive it, while the Bluetooth work runs on separate threads.
 */
public final class ResourceLoader extends GameCanvas {
    /**
     * Indexes into byteCounts. Each count grows by two per character, so sending "1:20:15;" adds
     * 16.
     */
    private static final int SENT_BYTES = 0;
    private static final int RECEIVED_BYTES = 1;
    private int[] byteCounts = new int[]{0, 0};
    /**
     * Message type codes, always the first field of a message; applyMessage dispatches on them. A
     * map-size message for a 20 by 15 map reads "1:20:15;".
     */
    private static final int MSG_MAP_SIZE = 1;
    private static final int MSG_INITIAL_STATE = 2;
    private static final int MSG_GUEST_START = 3;
    private static final int MSG_HOST_START = 4;
    /**
     * Unit-state fields are: type, unit id, subtype, then data that depends on the subtype.
     */
    private static final int MSG_UNIT_STATE = 5;
    /**
     * Stays null if the constructor fails to create the session.
     */
    private BtSession btSession = null;
    /**
     * Chooses what paint draws. Only STEP_ESTABLISH lets the fire key act on the menu.
     */
    private int syncStep = 0;
    private static final int STEP_ESTABLISH = 0;
    private static final int STEP_TRANSFER_SEND = 1;
    private static final int STEP_TRANSFER_RECV = 3;
    /**
     * Selected row of currentItems, kept within 0..length-1 by the wrapping in keyPressed.
     */
    private int menuIndex = 0;
    /**
     * Set from a received map-size message. The initial-state message is read with these bounds,
     * so the map-size message must arrive first.
     */
    private int boardWidth;
    private int boardHeight;
    /**
     * Guest start position from MSG_GUEST_START.
     */
    private int startX;
    private int startY;
    /**
     * Host start position from MSG_HOST_START.
     */
    private int hostStartX;
    private int hostStartY;
    /**
     * Received text not yet consumed as a complete ';'-terminated message.
     */
    private String pendingInput;
    /**
     * Reused for every parsed message; splitFields clears it first.
     */
    private Vector fields = new Vector();
    /**
     * Message under construction. Null means no field has been appended yet, which is how
     * appendField knows to omit the leading ':'.
     */
    private String outBuffer = null;
    private String[] menuItems = new String[]{GameState.createGameText, GameState.joinGameText, GameState.backText};
    /**
     * Set by the host or join thread. Every write goes to each entry, but the reader threads read
     * only index 0.
     */
    private StreamChannel[] channels;
    public Vector receivedLines = null;
    private String[] currentItems;

    /**
     * If session creation or the friendly-name lookup fails, an alert is shown over the main
     * canvas and this screen is never made current.
     */
    public ResourceLoader() {
        super(false);
        this.currentItems = this.menuItems;
        this.receivedLines = new Vector();
        try {
            this.btSession = new BtSession(GameState.display);
        }
        catch (Exception e) {
            ErrorAlert.show(e.getMessage(), GameState.canvas);
            return;
        }

        // Assigned before the screen is shown, so it is in place before either menu action can
        // start hosting or joining.
        this.btSession.serviceUuid = "20000000000010008000006057028C19";

        try {
            this.btSession.friendlyName = LocalDevice.getLocalDevice().getFriendlyName();
        }
        catch (Exception e) {
            ErrorAlert.show(e.getMessage(), GameState.canvas);
            e.printStackTrace();
            return;
        }

        this.setFullScreenMode(true);
        GameState.display.setCurrent(this);
        this.repaint();
    }

    /**
     * Clears to black on every call, then draws either the menu rows or the running byte count for
     * the current direction. The worker threads and onReceive call repaint as data moves, so the
     * count updates live.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        switch(this.syncStep)
        {
        case STEP_ESTABLISH:
            for (int i = 0;i < this.currentItems.length; i++)
            {
                // Rows are spaced menuRowHeight apart starting at y=5. The selected row is drawn
                // with style 0 and the other rows with style 1.
                GameState.drawText(this.currentItems[i], g, this.getWidth(), 5, 5 + i * GameState.menuRowHeight, i == this.menuIndex ? 0 : 1, false, false);
            }
            break;
        case STEP_TRANSFER_SEND:
            GameState.drawText(new StringBuffer().append("Sending data ... (").append(this.byteCounts[SENT_BYTES]).append(" bytes)").toString(), g,this.getWidth(), 5, 5, 0, false, false);
            break;
        case STEP_TRANSFER_RECV:
            GameState.drawText(new StringBuffer().append("Receiving data ... (").append(this.byteCounts[RECEIVED_BYTES]).append(" bytes)").toString(), g, this.getWidth(), 5, 5, 0, false, false);
            break;
        }
    }

    /**
     * Only from the menu step does this leave the screen, returning to the main canvas; during a
     * transfer it only repaints.
     */
    private void goBack()
    {
        switch(this.syncStep)
        {
            case STEP_ESTABLISH:
                GameState.display.setCurrent(GameState.canvas);
                break;
        }

        this.repaint();
    }

    /**
     * Navigation keys work in any step, but selection acts only in STEP_ESTABLISH. Every path ends
     * with a repaint except the back key and the menu's back item.
     */
    public final void keyPressed(int key)
    {
        if (key == GameState.keySoftLeft || key == GameState.digitKey1)
        {
            this.goBack();
            return;
        }

        if (key == GameState.keyUp || key == GameState.keyArrowUp || key == GameState.digitKey2)
        {
            // Up from row 0 wraps: menuIndex is set to length and then decremented, so with three
            // items it lands on 2.
            if (this.menuIndex == 0)
                this.menuIndex = this.currentItems.length;

            --this.menuIndex;
        }

        if (key == GameState.keyDown || key == GameState.keyArrowDown || key == GameState.digitKey8)
        {
            // Down from the last row wraps to 0.
            if (this.menuIndex == this.currentItems.length - 1)
                this.menuIndex = 0;
            else
                ++this.menuIndex;
        }

        if (key == GameState.keyFire || key == GameState.keyOk || key == GameState.digitKey5)
        {
            switch(this.syncStep)
            {
                case STEP_ESTABLISH:
                    switch(this.menuIndex)
                    {
                    case 0:
                        // Host branch. The network work runs on a new thread so the key handler
                        // returns at once.
                        this.byteCounts[SENT_BYTES] = 0;
                        new Thread()
                        {
                            private final ResourceLoader loader;

                            {
                                this.loader = ResourceLoader.this;  // 传入外部类引用
                                this.start();                          // 启动线程
                            }

                            public final void run()
                            {
                                try {
                                    // A null first channel from host() means no connection, so
                                    // this screen is shown again, still at the menu step.
                                    ResourceLoader.setChannels(this.loader, ResourceLoader.getBtSession(this.loader).host());
                                    if (ResourceLoader.getChannels(loader)[0] == null) {
                                        GameState.display.setCurrent(this.loader);
                                        return;
                                    }
                                    ResourceLoader.setSyncStep(loader, STEP_TRANSFER_SEND);
                                    GameState.display.setCurrent(this.loader);
                                    this.loader.repaint();

                                    // The level is started locally first, so its map and spawn
                                    // points exist before they are sent.
                                    GameState.game.startLevel(true,false, true, false, -1);

                                    // Map size goes first, because the guest needs these bounds to
                                    // read the next message.
                                    ResourceLoader.appendFieldOf(loader, MSG_MAP_SIZE);
                                    ResourceLoader.appendFieldOf(loader, GameState.mapColumns); // 关卡map宽度
                                    ResourceLoader.appendFieldOf(loader, GameState.mapRows); // 关卡map高度
                                    ResourceLoader.endMessageOf(loader); //end of 1

                                    // This message holds three values per cell, with columns in
                                    // the outer loop and rows in the inner one. The guest reads in
                                    // the same order. A 2 by 2 map gives 1 + 12 = 13 fields.
                                    ResourceLoader.appendFieldOf(loader, MSG_INITIAL_STATE);
                                    for (int i2 = 0; i2 < GameState.mapColumns; i2++)
                                    {
                                        this.loader.repaint();
                                        for (int j2 = 0; j2 < GameState.mapRows; j2++)
                                        {
                                            ResourceLoader.appendFieldOf(loader, GameState.floorLayer.getCell(i2, j2));
                                            ResourceLoader.appendFieldOf(loader, GameState.wallLayer.getCell(i2, j2));
                                            ResourceLoader.appendFieldOf(loader, GameState.spikesLayer.getCell(i2, j2));
                                        }
                                    }
                                    ResourceLoader.endMessageOf(loader); //end of 2
                                    this.loader.repaint();

                                    // Host start is sent before guest start. The guest starts its
                                    // game when the guest start arrives, so the host marker is
                                    // already placed by then.
                                    Actor hostStart = GameState.findNearestSpawnPoint(true, null); // 主角坐标
                                    ResourceLoader.appendFieldOf(loader, MSG_HOST_START);
                                    ResourceLoader.appendFieldOf(loader, hostStart.worldX);
                                    ResourceLoader.appendFieldOf(loader, hostStart.worldY);
                                    ResourceLoader.endMessageOf(loader); //end of 4

                                    Actor guestStart = GameState.findNearestSpawnPoint(false, null); // 对手坐标
                                    ResourceLoader.appendFieldOf(loader, MSG_GUEST_START);
                                    ResourceLoader.appendFieldOf(loader, guestStart.worldX);
                                    ResourceLoader.appendFieldOf(loader, guestStart.worldY);
                                    ResourceLoader.endMessageOf(loader); //end of 3

                                    // Subtype 0 carries the host player's direction. The receiver
                                    // maps id 2 to its opponentUnit and applies it with
                                    // setDirection.
                                    ResourceLoader.appendFieldOf(loader, MSG_UNIT_STATE);
                                    ResourceLoader.appendFieldOf(loader, 2); // unit id
                                    ResourceLoader.appendFieldOf(loader, 0); // msg subtype
                                    ResourceLoader.appendFieldOf(loader, GameState.game.playerUnit.direction); // for player
                                    ResourceLoader.endMessageOf(loader); //end of 5
                                    this.loader.repaint();

                                    // 接收线程：循环读取第一个通道，直到出错后关闭
                                    new Thread()
                                    {
                                        // Reads channel 0 in an endless loop and hands each chunk
                                        // to onReceive; any IOException ends the loop and closes
                                        // that channel.
                                        public int index;
                                        private final ResourceLoader target;

                                        {
                                            this.target = loader;
                                            this.index = 0;
                                            this.start();
                                        }

                                        public final void run()
                                        {
                                            try {
                                                while (true) {
                                                    String line = ResourceLoader.getChannels(this.target)[this.index].readString();
                                                    this.target.onReceive(line);
                                                }
                                            }
                                            catch (IOException e) {
                                                ResourceLoader.getChannels(this.target)[this.index].close();
                                            }
                                        }
                                    };

                                    // Play begins on the host only after every setup message has
                                    // been written.
                                    GameState.display.setCurrent(GameState.canvas);
                                    GameState.game.prepareLevel();
                                    GameState.game.start();

                                } catch (Exception e) {
                                    ErrorAlert.show(e.getMessage(), loader);
                                    e.printStackTrace();
                                }
                            }

                        };
                        break;
                    case 1:
                        // Join branch: clears the received byte count and the receivedLines list
                        // before connecting.
                        this.byteCounts[RECEIVED_BYTES] = 0;
                        this.receivedLines.removeAllElements();
                        new Thread()
                        {
                            private int attempts;
                            private final ResourceLoader loader;

                            {
                                this.loader = ResourceLoader.this;  // 传入外部类引用
                                // Passed to join as its attempt count.
                                this.attempts = 3;
                                this.start();                       // 启动线程
                            }

                            public final void run()
                            {
                                try {
                                    ResourceLoader.setChannels(this.loader, ResourceLoader.getBtSession(this.loader).join(attempts));

                                    // Switches to the receive progress view. The guest's game
                                    // starts later, from applyMessage, when the guest start
                                    // message arrives.
                                    ResourceLoader.setSyncStep(loader, STEP_TRANSFER_RECV);
                                    GameState.display.setCurrent(this.loader);

                                    // 接收线程：循环读取第一个通道，直到出错后关闭
                                    new Thread()
                                    {
                                        // Same reader loop as on the host: channel 0 until an
                                        // IOException, then close it.
                                        public int index;
                                        private final ResourceLoader target;

                                        {
                                            this.target = loader;
                                            this.index = 0;
                                            this.start();
                                        }

                                        public final void run()
                                        {
                                            try {
                                                while (true) {
                                                    String line = ResourceLoader.getChannels(this.target)[this.index].readString();
                                                    this.target.onReceive(line);
                                                }
                                            }
                                            catch (IOException e) {
                                                ResourceLoader.getChannels(this.target)[this.index].close();
                                            }
                                        }
                                    };

                                } catch (Exception e) {
                                    ErrorAlert.show(e.getMessage(), loader);
                                    e.printStackTrace();
                                }
                            }

                        };
                        break;
                    case 2:
                        // The back item behaves like the back key.
                        this.goBack();
                        return;
                    }

                    break;
            }
        }

        this.repaint();
    }

    /**
     * Appending 5, 2 and 0 in turn gives "5", then "5:2", then "5:2:0".
     */
    private void appendField(int value)
    {
        this.outBuffer = this.outBuffer == null ? String.valueOf(value) : new StringBuffer().append(this.outBuffer).append(":").append(String.valueOf(value)).toString();
    }

    /**
     * Adds the terminator, sends the text to all channels, then resets the buffer so the next
     * appendField begins a new message. Because outBuffer is shared, each message must be closed
     * before another one is started.
     */
    private void endMessage()
    {
        this.outBuffer = new StringBuffer().append(this.outBuffer).append(";").toString();
        this.broadcast(this.outBuffer);
        this.outBuffer = null;
    }

    /**
     * Subtype 1 with the unit's current direction. The receiver queues the raw text on the unit's
     * pendingMessages.
     */
    public final void sendSnapshot(Block unit)
    {
        this.appendField(MSG_UNIT_STATE);
        this.appendField(2);
        this.appendField(1);
        this.appendField(unit.direction);
        this.endMessage();
    }

    /**
     * Subtype 2 with the unit's targetDir; the receiver also queues this one.
     */
    public final void sendTurn(Block unit)
    {
        this.appendField(MSG_UNIT_STATE);
        this.appendField(2);
        this.appendField(2);
        this.appendField(unit.targetDir);
        this.endMessage();
    }

    /**
     * Subtype 3 carries no data. It is followed at once by a subtype 6 message, so the receiver
     * also gets the position and direction.
     */
    public final void sendPlacement(Block unit)
    {
        this.appendField(MSG_UNIT_STATE);
        this.appendField(2);
        this.appendField(3);
        this.endMessage();
        this.sendCellState(unit);
    }

    /**
     * Subtype 4 with the unit's score; the receiver queues it.
     */
    public final void sendScore(Block unit)
    {
        this.appendField(MSG_UNIT_STATE);
        this.appendField(2);
        this.appendField(4);
        this.appendField(unit.score);
        this.endMessage();
    }

    /**
     * Subtype 6 with position and direction. The receiver overwrites worldX, worldY and direction
     * directly.
     */
    public final void sendCellState(Block unit)
    {
        this.appendField(MSG_UNIT_STATE);
        this.appendField(2);
        this.appendField(6);
        this.appendField(unit.worldX);
        this.appendField(unit.worldY);
        this.appendField(unit.direction);
        this.endMessage();
    }

    /**
     * "5:2:6:10:4:1" yields six entries. A trailing ':' adds no empty last field, an empty input
     * adds nothing, and "a::b" yields "a", "" and "b".
     */
    public static void splitFields(String input, Vector out)
    {
        if (out != null) {
            out.removeAllElements();
        }

        String remaining = input;

        while (true) {
            while (!remaining.equals("")) {
                int sepIndex = 0;
                if ((sepIndex = remaining.indexOf(":")) == -1) {
                    out.addElement(remaining);
                    return;
                }

                out.addElement(remaining.substring(0, sepIndex));
                remaining = remaining.substring(sepIndex + 1);
            }

            return;
        }
    }

    /**
     * Returns the text before the first ';' and removes it, together with the ';', from
     * pendingInput. With no ';' it returns "" and leaves the buffer as it is, so a partial message
     * waits for more data. For example "1:20:15;2:0" returns "1:20:15" and leaves "2:0".
     */
    private String nextToken()
    {
        int sepIndex = 0;
        if ((sepIndex = this.pendingInput.indexOf(";")) == -1) {
            return "";
        }
        else {
            String token = this.pendingInput.substring(0, sepIndex);
            this.pendingInput = this.pendingInput.substring(sepIndex + 1);
            return token;
        }
    }

    /**
     * Returns -1 when there are no fields, which matches no case in applyMessage. A non-numeric
     * first field makes parseInt throw NumberFormatException.
     */
    private static int readMessageType(Vector fields)
            throws IndexOutOfBoundsException
    {
        return fields.size() == 0 ? -1 : Integer.parseInt((String)fields.elementAt(0));
    }

    /**
     * Index 0 is the message type, so data fields start at 1.
     */
    public static int readIntField(int index, Vector fields)
            throws IndexOutOfBoundsException
    {
        return Integer.parseInt((String)fields.elementAt(index));
    }

    /**
     * Reads this.fields, which the caller has just parsed from text. The raw text is kept only so
     * it can be queued on a unit.
     */
    private void applyMessage(String text)
    {
        switch(readMessageType(this.fields))
        {
        case MSG_MAP_SIZE:
            this.boardWidth = readIntField(1, this.fields);
            this.boardHeight = readIntField(2, this.fields);
            GameState.setMapSize(this.boardWidth, this.boardHeight);
            return;
        case MSG_INITIAL_STATE:
            // The index runs on across all cells, so cell (x, y) reads fields 1 + 3*(x*boardHeight
            // + y) to that value plus 2.
            int index = 1;
            for (int x = 0; x < this.boardWidth; ++x) {
                for (int y = 0; y < this.boardHeight; ++y) {

                    // 地刷
                    GameState.floorLayer.setCell(x, y, readIntField(index++, this.fields));
                    // 墙
                    GameState.wallLayer.setCell(x, y, readIntField(index++, this.fields));
                    // 背景
                    GameState.spikesLayer.setCell(x, y, readIntField(index++, this.fields));
                }
            }
            return;
        // Places the guest marker, creates the player units, replies with the guest's own
        // direction as a subtype 0 message, and then starts the game.
        case MSG_GUEST_START:		// 主角坐标
            this.startX = readIntField(1, this.fields);
            this.startY = readIntField(2, this.fields);
            ToggleSprite.create(this.startX, this.startY, true);
            GameState.createPlayerUnits(true, false);

            this.appendField(MSG_UNIT_STATE);
            this.appendField(2);                               // unit id
            this.appendField(0);                               // msg subtype = 0
            this.appendField(GameState.game.playerUnit.direction); // for player
            this.endMessage(); //end of 5

            GameState.appState = 2;
            GameState.display.setCurrent(GameState.canvas);
            GameState.game.prepareLevel();
            GameState.game.start();
            return;
        case MSG_HOST_START:
            this.hostStartX = readIntField(1, this.fields);
            this.hostStartY = readIntField(2, this.fields);
            // Places the host marker, using the false flag where the guest start uses true.
            ToggleSprite.create(this.hostStartX, this.hostStartY, false);
            return;
        case MSG_UNIT_STATE:			// 单位状态
            Block unit = null;
            int unitId = readIntField(1, this.fields);
            // Id 1 selects playerUnit and any other id selects opponentUnit. The send methods here
            // always use id 2, so the peer's updates land on opponentUnit.
            if (unitId == 1) {
                unit = GameState.game.playerUnit;
            } else {
                unit = GameState.game.opponentUnit;
            }

            switch(readIntField(2, this.fields)) {
            case 0:
                unit.setDirection(readIntField(3, this.fields));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // The raw message text is stored for the unit to handle later, not applied here.
                unit.pendingMessages.addElement(text);
                break;
            // Subtype 5 and any subtype not listed are ignored.
            case 6:
                unit.worldX = readIntField(3, this.fields);
                unit.worldY = readIntField(4, this.fields);
                unit.direction = readIntField(5, this.fields);
            }
        }
    }

    /**
     * Synchronized so that calls never interleave their updates to pendingInput and fields. Counts
     * two per received character. Only the first complete message is handled per call; any further
     * complete messages stay buffered until the next call.
     */
    public final synchronized void onReceive(String data)
    {
        this.byteCounts[RECEIVED_BYTES] += data.length() << 1;
        this.repaint();
        String message;
        this.pendingInput = this.pendingInput != null
                ? new StringBuffer().append(this.pendingInput).append(data).toString()
                : data;

        // An empty result means no ';' has arrived yet, so nothing is parsed.
        if ((message = this.nextToken()) != "") {
            System.out.println(message);
            splitFields(message, this.fields);
            applyMessage(message);
        }
    }

    /**
     * Also returns true for an empty array.
     */
    private boolean allChannelsClosed()
    {
        for (int i = 0; i < this.channels.length; ++i) {
            if (!this.channels[i].isClosed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sent bytes are counted per channel per successful write, so an 8-character message over two
     * channels adds 32.
     */
    private void broadcast(String data)
    {
        for (int i = 0; i < this.channels.length; ++i) {
            try {
                this.channels[i].writeString(data);
                this.byteCounts[SENT_BYTES] += data.length() << 1;
            }
            catch (IOException e) {
                // The failing channel is closed and the loop moves on to the remaining channels;
                // it stops early only once every channel is closed.
                this.channels[i].close();
                if (this.allChannelsClosed()) {
                    return;
                }
            }
        }
    }

    // ========== 设置器 ==========
    public static StreamChannel[] setChannels(ResourceLoader obj, StreamChannel[] ch) {
        // The static setters and getters below are how the anonymous worker threads read and
        // change this loader's private state. Returns the array it stores.
        obj.channels = ch;
        return ch;
    }

// ========== 获取器 ==========
    public static BtSession getBtSession(ResourceLoader obj) {
        // Returns the session created in the constructor; it is null if that creation failed.
        return obj.btSession;
    }

    public static StreamChannel[] getChannels(ResourceLoader obj) {
        return obj.channels;
    }

// ========== 设置 syncStep ==========
    public static int setSyncStep(ResourceLoader obj, int step) {
        // Returns the step it stores; paint shows the new step on the next repaint.
        obj.syncStep = step;
        return step;
    }

// ========== 调用 appendField ==========
    public static void appendFieldOf(ResourceLoader obj, int value) {
        // Appends to the given loader's shared outBuffer, with the same framing rules as
        // appendField.
        obj.appendField(value);
    }

// ========== 调用 endMessage ==========
    public static void endMessageOf(ResourceLoader obj) {
        // Closes and broadcasts the given loader's current message, then clears its buffer.
        obj.endMessage();
    }

}

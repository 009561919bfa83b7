/*
 * Runs a music player on a MIDP device. One shared instance owns the media Player and the current
 * list, binds to the widgets of whichever skin panel is shown, and turns menu picks, keys and
 * touches into playback actions. Track changes are queued with setNextIndex and closePlayer, and
 * the CLOSED player event then opens the queued item through playCurrent and openMedia. A 50 ms
 * loop in run applies fades, hides hints, fires the sleep timer, alarm and auto-stop, and updates
 * progress, clock, analyzer, covers and backlight. A shared lock guards the player, its controls
 * and the shuffle order against that loop and helper threads.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Implements four callback roles on one shared instance: widget events arrive at handleEvent and
 * onCommand, run is the tick loop, commandAction serves the sleep box and the search forms, and
 * playerUpdate receives media events from every player this class creates.
 */
public final class AppController implements WidgetListener, Runnable, CommandListener, PlayerListener {
    
    /**
     * Set by helper threads through setBufferCopier; the ID_BUFFERING dialog result is passed to
     * it.
     */
    private LyricsSaver bufferCopier = null;
    
    /**
     * Seeded from the clock at class load. It draws the shuffle permutation, a random start index
     * for a new list in mode 3, and the picks of the random mode that avoids repeating the current
     * item.
     */
    public static final Random random = new Random(System.currentTimeMillis());
    /**
     * Created at class load and returned by getInstance; the constructor wires the shared dialog
     * to it, so dialog results reach this object.
     */
    private static final AppController instance = new AppController();
    /**
     * The cover download in flight, static and shared. loadCover replaces it, closePlayer
     * interrupts it, and the run loop takes its image once its status reads 3 and then drops it.
     */
    private static ImageLoaderThread artLoader = null;  
    /**
     * When false, the equalizer panel key does nothing and openMedia skips applying the first
     * equalizer band setting.
     */
    public static boolean equalizerSupported = false;
    /**
     * Gates every DeviceControl.setLights call in the run loop, so the backlight is left alone
     * when false.
     */
    public static boolean lightsEnabled = false;
    
    /**
     * The thread executing run; start creates it at maximum priority, while stop only drops the
     * reference and clears running, and the loop ends when it next reads running as false.
     */
    private Thread playerThread;       
    private boolean running = true;
    
    /**
     * The list being played and browsed. Its index is the current item, and its next index holds a
     * queued change that the CLOSED player event acts on.
     */
    private ListModel currentSong = null;
    /**
     * Main library list backed by data/TTPod.db under the root path; scans add items to it, and
     * loadDatabases and reloadLibrary make it the current list.
     */
    private ListModel dbTtpod = null;
    /**
     * History list from data/History.db. openMedia moves each played item to its front and trims
     * it to 20 entries, so loadDatabases must have run before any playback.
     */
    private ListModel dbHistory = null;
    /**
     * Shuffle layout for play mode 3: slot 0 is a cursor and slots 1..n hold a permutation of list
     * indices, so the array is one longer than the list. For a 3-item list, [2, 1, 0, 2] means the
     * cursor is at slot 2, which holds list index 0.
     */
    private int[] shuffleOrder = null;
    
    /**
     * Hint widgets waiting to be hidden; when messageTimer runs out, the loop hides those that are
     * ready and keeps the rest queued.
     */
    private Vector pendingMessages = new Vector();
    /**
     * Milliseconds until queued hints are hidden. showHint sets 1500 and each 50 ms tick subtracts
     * 50, so a hint stays up for about 30 ticks.
     */
    private int messageTimer = 0;
    /**
     * Two-element result of a rename done so a path can be played; read back when the player
     * reports CLOSED to undo the rename, and null when no rename is outstanding.
     */
    private String[] pendingDbRename = null;
    private Player player = null;
    private VolumeControl volumeControl = null;
    /**
     * Kept as a plain Control and cast to RateControl at each use; null when the player offers
     * none, which leaves the rate menu items disabled.
     */
    private Control rateControl = null;
    /**
     * Integer.MAX_VALUE marks an unset rate. currentRate keeps the chosen rate across tracks and
     * openMedia reapplies it; originalRate is the player's default, used for reset.
     */
    private int originalRate = Integer.MAX_VALUE;
    private int currentRate = Integer.MAX_VALUE;
    /**
     * One eighth of the player's rate range, set in openMedia; -1 before any player has a
     * RateControl.
     */
    private int rateStep = -1;
    
    /**
     * The item loaded into the player or being opened; stopPlayback sets it to null, and while it
     * is null the labels show neutral placeholders.
     */
    private RecordItem currentPlaylistItem = null;
    
    /**
     * Playback position in microseconds, the unit of Player.getMediaTime; the display divides it
     * by 1000 for milliseconds and by 1000000 for seconds.
     */
    private long mediaTime;
    /**
     * Wall-clock milliseconds at which position 0 would have played; getMediaTime extrapolates the
     * position as now minus this value.
     */
    private long playStartMillis = 0;
    
    /**
     * Each fires its action only once, on the first tick whose formatted clock equals the stored
     * time.
     */
    private boolean alarmTriggered = false;
    private boolean autoStopTriggered = false;
    
    /**
     * Formatted alarm and stop times from setTimes, null when disabled; nowFormatted is rebuilt
     * every tick and compared with them as strings.
     */
    private String alarmTimeFormatted;
    private String endTimeFormatted;
    private String nowFormatted;
    /**
     * A target position sits in mediaTime but is not yet applied to the player. setMediaTime
     * applies it and clears the flag on key or gauge release, or when togglePlay or
     * resumeAfterDevice restarts playback.
     */
    private boolean seekPending = false;
    /**
     * Mute state kept here and applied to each new VolumeControl; while it is true, setVolume only
     * unmutes.
     */
    private boolean muted = false;
    /**
     * A-B repeat: slot 0 is the state (0 off, 1 start set, 2 both set) and slots 1 and 2 hold the
     * start and end positions in microseconds; openMedia resets the state to 0.
     */
    private long[] repeatState = new long[3];
    /**
     * Sleep timer flag and its wall-clock start; the loop compares the elapsed time with
     * AppState.sleepSeconds.
     */
    private boolean sleepTimerActive = false;
    private long sleepStartMillis = 0;
    /**
     * Held-key seek step in microseconds, used when AppState.seekSeconds is 0 or less; stepSeek
     * grows it and setMediaTime resets it to one second.
     */
    private int seekStep = 1000000;
    /**
     * Scan state shared with the scanning threads: the cancel flag ends the walk between entries,
     * and the two counts feed the lines of the progress dialog.
     */
    private boolean scanCancelled = false;
    private int scanFoundCount = 0;
    private int scanDirCount = 0;
    
    /**
     * Marks that the current key gesture already acted, so the release after a press or repeat
     * does not act a second time.
     */
    private boolean keyHandled = false;
    /**
     * Marks that the held-key visual or action was already applied during this hold; release and
     * touch reset it.
     */
    private boolean keyRepeatHandled = false;

    /**
     * A restored or seeked item waits to be opened: getPlayerState then reports PREFETCHED, and
     * openMedia seeks to mediaTime before or after starting.
     */
    private boolean startPending = false;
    
    /**
     * The screen on display; the widget fields below refer to its children or are null.
     */
    private RootScreen currentPanel = null;        

    /**
     * The widget fields from here on are filled by loadButtons from the shown panel by child name
     * and cleared by clearPanels. Any of them is null when the skin lacks that child, so every use
     * checks for null first.
     */
    private ButtonWidget playPauseButton;
    private ButtonWidget stopButton;
    private ButtonWidget prevButton;
    private ButtonWidget nextButton;

    private TextWidget clockLabel;
    private TextWidget lapseLabel;
    private TextWidget listIndexLabel;              
    private TextWidget durationLabel;             
    private TextWidget titleLabel;                 
    private TextWidget musicInfoLabel;             
    private TextWidget albumLabel;                 
    private TextWidget artistLabel;               
    private TextWidget genreLabel;                 
    private TextWidget nextMediaLabel;             
    private TextWidget hintLabel;                   
    private TextWidget coverView;                  
    private TextWidget bitRateLabel;               
    private TextWidget sampleRateLabel;            
    private FrameItem alarmIcon;                    
    private SlideWidget progressGauge;               
    private SlideWidget volumeBar;                   
    private FrameItem playIcon;                   
    private FrameItem repeatIcon;                
    private FrameItem sleepIcon;                 
    private FrameItem lightIcon;                
    private FrameItem volumeIcon;                 
    private AnimationWidget netAnimation;               
    /**
     * Number of running network operations; the net animation is visible while it is above zero.
     */
    private int netCounter = 0;                   
                                
    private ListBoxWidget playListView;                 
    private EqualizerWidget equalizerView;           
    private LyricsScreen lyricView;              
    private AnalyzerWidget analyzerView;           
    private MessageCanvas menuPanel;              
    
    // fade direction: <0 fading out (-1 pause, -2 stop), >0 fading in
    private int fadeDirection = 0;
    /**
     * The volume level set on the next fade tick, computed by applyFade and moved by fadeStep each
     * tick.
     */
    private int fadeLevel = 0;
    /**
     * Volume change per fade tick, at least 1.
     */
    private int fadeStep = 0;

    /**
     * Cover of the current item, from tags in playCurrent or a finished download.
     */
    private Image coverImage = null;
    /**
     * Where the cover is shown: -1 nowhere, 0 in the Cover widget, 1 through the panel background,
     * which hides the Cover widget.
     */
    private int coverImageState = -1;
    
    /**
     * Panel names in index order; indexOfPanel and the switch cases in handlePanelKey rely on 0
     * Main, 1 List, 2 Lyric, 3 Equalizer.
     */
    public static final String[] PANEL_NAMES = {  "Main", "List", "Lyric","Equalizer"};
    
    /**
     * Skin panels, loaded lazily by showPanelIndex and set back to null on a skin or theme change
     * so the next show reloads them.
     */
    public RootScreen[] panels = null;
    
    /**
     * The single popup dialog for every prompt. Its name tells onCommand which prompt a result
     * belongs to, so showing a new prompt changes how the next result is routed.
     */
    private OptionDialog aboutBox = new OptionDialog(null, null, null, 3);
    /**
     * Shared monitor for the player, its controls, the shuffle order and the widget references;
     * taken by the UI thread, the tick loop and the cover and lyric loader setup.
     */
    private static final Object lock = new Object();
    
    /**
     * Milliseconds until the backlight may be switched off; the loop counts it down by 50 per tick
     * and parks it at lightTimeout + 1 once expired.
     */
    public static int lightCountdown = AppState.lightTimeout;
    /**
     * Touch-down coordinates for swipe detection; null when the touch began on a slider or after a
     * button tap.
     */
    private int[] touchStart;
    /**
     * Set to 1 on DEVICE_UNAVAILABLE; on device types 3 and 7 a later DEVICE_AVAILABLE starts a
     * PlayerThread only while it is set.
     */
    private int deviceState = 0;
    /**
     * Countdown for the analyzer in milliseconds; each 50 ms tick subtracts 50 and it is reset to
     * 80.
     */
    private int analyzerTick = 80;
    /**
     * Last raw player position seen by getMediaTime, or -1 to force a resync on the next read.
     */
    private long lastMediaTime = -1;
     
    public AppController() {
        
        // The dialog reports its results to this controller.
        aboutBox.setHandler(this);
    }   
    
    /**
     * Sets running before starting the thread so the new loop does not exit on its first check.
     */
    public final void start() {
        
        running = true;
        
        playerThread = new Thread(this);
        playerThread.setPriority(Thread.MAX_PRIORITY);
        playerThread.start();       
    }
    
    /**
     * The loop exits at its next check, within about one 50 ms tick.
     */
    public final void stop() {
        running = false;        
        playerThread = null;        
    }
    
    public final boolean isSeekPending() { return seekPending; }
    
    public final RecordItem getCurrentPlaylistItem() { return currentPlaylistItem; }
    
    /**
     * Returns the list index only while the list's current item is the one in the player; once the
     * cursor has moved without playing, -1.
     */
    public final int getCurrentIndex() {
        if (currentSong != null && currentSong.getCurrentItem() == currentPlaylistItem) {
            return currentSong.getIndex();  
        }
        return -1;
    }
    
    /**
     * Values above 0 are formatted with TextWrapper.formatClock for string comparison against the
     * clock on each tick; 0 or below clears the alarm or stop time.
     */
    public final void setTimes(int alarmTime, int stopTime) {
                
        if (alarmTime > 0) {
            
            alarmTimeFormatted = TextWrapper.formatClock(alarmTime, true);
            
        } else { 
            
            alarmTimeFormatted = null; 
        }
        
        if (stopTime > 0) { 
            
            endTimeFormatted = TextWrapper.formatClock(stopTime, true);
            
        } else { 
            
            endTimeFormatted = null;
        }
    } 
    
    public final ListModel getCurrentSong() {        
        return currentSong;
    }

    /**
     * STATE_REFRESH: files were added to the current list, so the shuffle order is rebuilt for
     * the new size and the labels are updated.
     */
    public final void setState(int state) {
        if (state == AppState.STATE_REFRESH) {
            setPlayMode(AppState.playMode);
            updateLabels();
        }
    }

    /**
     * Makes newSong the current list under lock: saves the old list, stops playback, picks a start
     * index if none is set, rebuilds the shuffle order for the new size and refreshes the panel. A
     * null argument changes nothing.
     */
    public final void setCurrentSong(ListModel newSong) {
        
        if (newSong == null) return;
        
        synchronized(lock) {
        
            // Lists whose title ends in .db are not saved here; releaseDatabases saves the library
            // and history lists.
            if (currentSong != null && currentSong.getTitle() != null && !currentSong.getTitle().toLowerCase().endsWith(".db")) {
            
                LyricsSaver.saveList(currentSong);        
            }
            
            // Only a playing player is stopped; stopPlayback clears the queued index first, so the
            // close does not start an item of the old list.
            if (getPlayerState() == Player.STARTED) {
            
                stopPlayback();
            }
            
            currentSong = newSong;
        
            // A list without a position starts at a random item in shuffle mode and at the first
            // item otherwise; a 10-item list in mode 3 gets an index from 0 to 9.
            if (newSong.getIndex() < 0) {
                
                if (AppState.playMode == 3 && newSong.size() > 0) {
                
                    newSong.setIndex(random.nextInt(newSong.size()));
                    
                } else { 
                    
                    newSong.setIndex(0);
                }
            }

            // Rebuilds shuffleOrder for the new list size and keeps the play-mode menu check in
            // step.
            setPlayMode(AppState.playMode);

            if (currentPanel != null) {

                updateButtons();
                updateNextMedia();
                updateVolumeWidgets();
                currentPanel.refresh();
            }
        }          
    }
    
    /**
     * Returns the Player state constant, PREFETCHED while a restored item waits to open, or -1
     * when nothing is loaded.
     */
    public final int getPlayerState() {
        
        if (player != null) 
            return player.getState();
        if (startPending) 
            return Player.PREFETCHED;
              
        return -1;
    }
    
    /**
     * A different index is queued and the player closed, so the CLOSED event opens it; the index
     * already current toggles pause instead.
     */
    public final void playSongIndex(int index) {
        
        // Refreshes the shuffle order first so it matches the list size before the jump.
        setPlayMode(AppState.playMode);
        
        if (currentSong != null) {
            
            if (index != currentSong.getIndex()) {
                
                currentSong.setNextIndex(index);
                closePlayer();                
                
            } else { 
                
                togglePlay(); 
            }            
        }         
    }    
   
    public static AppController getInstance() { return instance; }
    
    /**
     * Drops every widget reference under lock before a panel change, so the tick loop, which reads
     * these fields, stops updating the old panel's widgets; queued hints are dropped too.
     */
    private void clearPanels() {
        
        pendingMessages.removeAllElements();
        
        synchronized(lock) {
            
            playPauseButton = null;
            
            stopButton = null;

            prevButton = null;

            nextButton = null;

            clockLabel = null;

            coverView = null;

            listIndexLabel = null;

            durationLabel = null;

            titleLabel = null;

            lapseLabel = null;

            musicInfoLabel = null;

            albumLabel = null;

            artistLabel = null;
    
            genreLabel = null;

            nextMediaLabel = null;

            hintLabel = null;

            bitRateLabel = null;
            
            sampleRateLabel = null;
            
            alarmIcon = null;

            progressGauge = null;

            volumeBar = null;

            playListView = null;

            lyricView = null;

            equalizerView = null;

            playIcon = null;

            repeatIcon = null;

            sleepIcon = null;

            lightIcon = null;

            volumeIcon = null;
            
            analyzerView = null;
            
            netAnimation = null;
        }
        
    }
    
    /**
     * Looks up each known child name in the panel and keeps it only when it has the expected
     * widget type; a missing or differently typed child leaves the field null.
     */
    private void loadButtons(RootScreen panel) {
        
        Object placeholder;
        
        if ((placeholder = panel.findChild("PlayPauseButton")) instanceof ButtonWidget) {
            
            playPauseButton = (ButtonWidget)placeholder;
            
        } else { playPauseButton = null; }
        
        if ((placeholder = panel.findChild("StopButton")) instanceof ButtonWidget) {
            
            stopButton = (ButtonWidget)placeholder;
            
        } else { stopButton = null; }

        if ((placeholder = panel.findChild("PrevButton")) instanceof ButtonWidget) {
            
            prevButton = (ButtonWidget)placeholder;
            
        } else { prevButton = null; }
    
        if ((placeholder = panel.findChild("NextButton")) instanceof ButtonWidget) {
            
            nextButton = (ButtonWidget)placeholder;
            
        } else { nextButton = null; }
    
        if ((placeholder = panel.findChild("Clock")) instanceof TextWidget) {
            
            clockLabel = (TextWidget)placeholder;
            
        } else { clockLabel = null; }

        if ((placeholder = panel.findChild("Lapse")) instanceof TextWidget) {
            
            lapseLabel = (TextWidget)placeholder;
            
        } else { lapseLabel = null; }
    
        if ((placeholder = panel.findChild("ListIndex")) instanceof TextWidget) {
            
            listIndexLabel = (TextWidget)placeholder;
            
        } else { listIndexLabel = null; }
    
        if ((placeholder = panel.findChild("Duration")) instanceof TextWidget) {
            
            durationLabel = (TextWidget)placeholder;
            
        } else { durationLabel = null; }
    
        if ((placeholder = panel.findChild("Title")) instanceof TextWidget) {
            
            titleLabel = (TextWidget)placeholder;
            
        } else { titleLabel = null; }
    
        if ((placeholder = panel.findChild("MusicInfo")) instanceof TextWidget) {
            
            musicInfoLabel = (TextWidget)placeholder;
            
        } else { musicInfoLabel = null; }
    
        if ((placeholder = panel.findChild("Album")) instanceof TextWidget) {
            
            albumLabel = (TextWidget)placeholder;
            
        } else { albumLabel = null; }
    
        if ((placeholder = panel.findChild("Artist")) instanceof TextWidget) {
            
            artistLabel = (TextWidget)placeholder;
            
        } else { artistLabel = null; }
    
        if ((placeholder = panel.findChild("Genre")) instanceof TextWidget) {
            
            genreLabel = (TextWidget)placeholder;
            
        } else { genreLabel = null; }
    
        if ((placeholder = panel.findChild("NextMedia")) instanceof TextWidget) {
            
            nextMediaLabel = (TextWidget)placeholder;
            
        } else { nextMediaLabel = null; }
                
        if ((placeholder = panel.findChild("Hint")) instanceof TextWidget) {
            
            hintLabel = (TextWidget)placeholder;
            // The hint starts hidden with fixed alignment and anchor; showHint makes it visible.
            hintLabel.setAlignment(1);
            hintLabel.setAnchorY(1);
            hintLabel.setVisible(false);
            
        } else { hintLabel = null; }
    
        if ((placeholder = panel.findChild("Cover")) instanceof TextWidget) {
            
            coverView = (TextWidget)placeholder;
            
        } else { coverView = null; }
    
        if ((placeholder = panel.findChild("BitRate")) instanceof TextWidget) {
            
            bitRateLabel = (TextWidget)placeholder;
            
        } else { bitRateLabel = null; }

        if ((placeholder = panel.findChild("SampleRate")) instanceof TextWidget) {
            
            sampleRateLabel = (TextWidget)placeholder;
            
        } else { sampleRateLabel = null; }
        if ((placeholder = panel.findChild("AlarmIcon")) instanceof FrameItem) {
            
            alarmIcon = (FrameItem)placeholder;
            
        } else { alarmIcon = null; }

        if ((placeholder = panel.findChild("Guage")) instanceof SlideWidget) {
            
            progressGauge = (SlideWidget)placeholder;
            
        } else { progressGauge = null; }

        if ((placeholder = panel.findChild("Volume")) instanceof SlideWidget) {
            
            volumeBar = (SlideWidget)placeholder;
            
        } else { volumeBar = null; }

        if ((placeholder = panel.findChild("PlayList")) instanceof ListBoxWidget) {
            
            playListView = (ListBoxWidget)placeholder;
            
        } else { playListView = null; }
    
        if ((placeholder = panel.findChild("LyricShow")) instanceof LyricsScreen) {
            
            lyricView = (LyricsScreen)placeholder;
            
        } else { lyricView = null; }

        if ((placeholder = panel.findChild("Equalizer")) instanceof EqualizerWidget) {
            
            equalizerView = (EqualizerWidget)placeholder;
            
        } else { equalizerView = null; }

        if ((placeholder = panel.findChild("PlayIcon")) instanceof FrameItem) {
            
            playIcon = (FrameItem)placeholder;
            
        } else { playIcon = null; }

        if ((placeholder = panel.findChild("RepeatIcon")) instanceof FrameItem) {
            
            repeatIcon = (FrameItem)placeholder;
            
        } else { repeatIcon = null; }

        if ((placeholder = panel.findChild("SleepIcon")) instanceof FrameItem) {
            
            sleepIcon = (FrameItem)placeholder;
            
        } else { sleepIcon = null; }

        if ((placeholder = panel.findChild("LightIcon")) instanceof FrameItem) {
            
            lightIcon = (FrameItem)placeholder;
            
        } else { lightIcon = null; }

        if ((placeholder = panel.findChild("VolumeIcon")) instanceof FrameItem) {
            
            volumeIcon = (FrameItem)placeholder;
            
        } else { volumeIcon = null; } 
    
        if ((placeholder = panel.findChild("Analyzer")) instanceof AnalyzerWidget) {
            
            analyzerView = (AnalyzerWidget)placeholder;
            
        } else { analyzerView = null; }
    
        if ((placeholder = panel.findChild("NetAnimation")) instanceof AnimationWidget) {
        
            netAnimation = (AnimationWidget)placeholder;
            
        } else { netAnimation = null; }
    }    
    
    /**
     * Sets pictures and enabled state: play/pause shows frame 1 only while playing, stop is
     * enabled only while playing, and play/pause, previous and next need a current list.
     */
    private void updateButtons() {
         
        if (playPauseButton != null) {

            playPauseButton.setPressed(false);
        
            if (player != null && player.getState() == Player.STARTED) 
                playPauseButton.setImageIndex(1);
            
            else 
                playPauseButton.setImageIndex(0);

            if (currentSong != null)
                playPauseButton.setEnabled(true);
            else 
                playPauseButton.setEnabled(false);            
        }
        
        if (stopButton != null) {

            stopButton.setPressed(false);
            
            if (player != null && player.getState() ==  Player.STARTED)
                stopButton.setEnabled(true);
            
            else 
                stopButton.setEnabled(false);

        }
        
        if (prevButton != null) {
            
            prevButton.setPressed(false);
            prevButton.setImageIndex(0);

            if (currentSong == null)
                prevButton.setEnabled(false);
            
            else 
                prevButton.setEnabled(true);                

        }
        
        if (nextButton != null) {
            nextButton.setPressed(false);
            nextButton.setImageIndex(0);    
            if (currentSong == null)
                nextButton.setEnabled(false);
            else 
                nextButton.setEnabled(true);                
            
        }        
    }   
    
    /**
     * Shows text in the panel's hint widget and queues it to be hidden after 1500 ms; a repeated
     * call restarts the timer without queuing the widget twice. Panels without a Hint child show
     * nothing.
     */
    public final void showHint(String text) {
        
        if (hintLabel != null) {
                
                hintLabel.setText(text);
                hintLabel.setVisible(true);
                hintLabel.refresh();
                
                if (!pendingMessages.contains(hintLabel)) {
                    
                    pendingMessages.addElement(hintLabel);
                }
                
                messageTimer = 1500; 
        }
        
    }  
    
    /**
     * While netCounter is above 0 the animation loops and stays visible; at 0 it is cancelled and,
     * if running, hidden.
     */
    private void updateNetAnimation() {
        
        if (netAnimation != null) {
            
            if (netCounter > 0) {
            
                if (!netAnimation.isVisible()) {
                    
                    netAnimation.setRunning(true);
                    netAnimation.setVisible(true);
                }
                netAnimation.enableLoop(true);
                netAnimation.schedule();
                return;
            }
                
            netAnimation.cancel();
            if (netAnimation.isRunning()) {
                
                netAnimation.setRunning(false);
                netAnimation.setVisible(false);
            }
            netAnimation.refresh();
        }
    }
    
    /**
     * Counts running network operations, and the animation shows while the count is above 0. With
     * count false only the display is refreshed. The count never drops below 0.
     */
    public final synchronized void setNetAnimation(boolean enabled, boolean count) {
        
        if (count) {
        
            if (enabled) { netCounter++; }
            else if (netCounter > 0) { netCounter--; }
        }
        
        updateNetAnimation();
    }    
    
    /**
     * Writes time, index, title and tag fields of currentPlaylistItem into whichever labels the
     * panel has; blank tag fields fall back to Strings placeholders, and a missing item shows
     * neutral values.
     */
    public final void updateLabels() {

        if (lapseLabel != null) {
            
            if (currentPlaylistItem != null) {
                
                // mediaTime in microseconds divided by 1000000 gives whole seconds for formatTime;
                // 95,000,000 becomes 95.
                lapseLabel.setText(TextWrapper.formatTime((int)(mediaTime / 1000000)));
                
            } else { 
                
                lapseLabel.setText(TextWrapper.formatTime(0));
            }
        }
        if (durationLabel != null) {
            
            if (currentPlaylistItem != null) {
                
                durationLabel.setText(TextWrapper.formatTime(currentPlaylistItem.duration));
                
            } else { 
                
                durationLabel.setText(TextWrapper.formatTime(0));
            }
        }
        if (listIndexLabel != null) {

            if (currentSong != null && currentSong.size() > 0) { 
                
                // The index is shown one-based: index 4 of 12 items shows 5/12.
                listIndexLabel.setText((currentSong.getIndex() + 1) + "/" + currentSong.size());
                
            } else { 
                
                listIndexLabel.setText("0/0");
            }
        }         
        if (musicInfoLabel != null) {
            
            if (currentPlaylistItem != null) {
                
                // fields[1] holds the file name and fields[2] the title; the title is preferred
                // when it is not blank.
                String name = currentPlaylistItem.fields[1]; 
                
                if (currentPlaylistItem.fields[2] != null && 
                        currentPlaylistItem.fields[2].trim().length() != 0) {
                    
                    musicInfoLabel.setText(currentPlaylistItem.fields[2]);
                    
                } else { 
                    
                    musicInfoLabel.setText(name);
                }
                
                String format;
                // The format text is the upper-cased extension, so song.mp3 gives MP3; a name
                // without a dot gets the placeholder string.
                int index = name.lastIndexOf('.') + 1;
        
                if (index > 0) { 
                    
                    format = name.substring(index).toUpperCase();
                    
                } else { 
                    
                    format = Strings.items[111];
                }  
                
                // Sample rate in kHz and bit rate are prefixed: 44100 Hz and 128 kbps give
                // "128КБит/с, 44КГц, MP3", while a bit rate of 0 prefixes VBR/ instead.
                if (currentPlaylistItem.sampleRate > 0) { format = (currentPlaylistItem.sampleRate / 1000) + "КГц, " + format; }
                if (currentPlaylistItem.bitRate > 0) { format = currentPlaylistItem.bitRate + "КБит/с, " + format; }
                else if (currentPlaylistItem.bitRate == 0) { format = "VBR/" + format; }
                
                // Extra lines: artist, album and genre with placeholders, then the format text,
                // then the next item.
                musicInfoLabel.setLines(new String[] {  
                    
                    ((currentPlaylistItem.fields[3] == null || 
                            currentPlaylistItem.fields[3].trim().length() == 0 ) ? (Strings.items[111] + Strings.items[66]) : currentPlaylistItem.fields[3]),
                                    
                    ((currentPlaylistItem.fields[4] == null || 
                            currentPlaylistItem.fields[4].trim().length() == 0 ) ? (Strings.items[111] + Strings.items[65]) : currentPlaylistItem.fields[4]),
                               
                    ((currentPlaylistItem.fields[5] == null || 
                    currentPlaylistItem.fields[5].trim().length() == 0 )    ? (Strings.items[111] + Strings.items[67]) : currentPlaylistItem.fields[5]),
                        
                    format,
                    
                    Strings.items[165] + ":" + getNextSongText()
                });

            } else {
                
                musicInfoLabel.setText(Strings.items[164]);
                musicInfoLabel.setLines((String[]) null);
            }            
        }
        if (titleLabel != null) {
            
            if (currentPlaylistItem != null) {
                
                String fileName;
                if ((fileName = currentPlaylistItem.fields[2]) != null && 
                    fileName.trim().length() != 0) {
                
                    // Without separate artist and album labels the title carries them, as "Artist
                    // - Title / Album".
                    if (artistLabel == null) {
                    
                        String artist;
                        if ((artist = currentPlaylistItem.fields[3]) == null || artist.trim().length() == 0) {
                            
                            artist = Strings.items[111] + Strings.items[66];
                        }
                        fileName = artist + " - " + fileName;
                    }
                    
                    if (albumLabel == null) {
                        
                        String album;
                        if ((album = currentPlaylistItem.fields[4]) == null || album.trim().length() == 0) {
                            
                            album = Strings.items[111] + Strings.items[65];
                        }
                        fileName = fileName + " / " + album;
                    }
                    
                    titleLabel.setText(fileName);
                    
                } else { 
                    
                    // Without a title the file name is shown as is.
                    titleLabel.setText(currentPlaylistItem.fields[1]);
                }
                
            } else { 

                titleLabel.setText(Strings.items[164]);
            }
        }
        if (albumLabel != null) {
            
            if (currentPlaylistItem != null) {

                String temp;
                if ((temp = currentPlaylistItem.fields[4]) != null && 
                    temp.trim().length() != 0) { 
                    
                    albumLabel.setText(temp);
                    
                } else {
                    
                    albumLabel.setText(Strings.items[111] + Strings.items[65]);
                }
                
            } else { 
                
                albumLabel.setText(Strings.items[65]);
            }
        }   
        if (artistLabel != null) {
            
            if (currentPlaylistItem != null) {

                String temp;
                if ((temp = currentPlaylistItem.fields[3]) != null && 
                        temp.trim().length() != 0) { 
                    
                    artistLabel.setText(temp);
                    
                } else {
                    
                    artistLabel.setText(Strings.items[111] + Strings.items[66]);
                }
                
            } else { 
                
                artistLabel.setText(Strings.items[66]);
            }
        }
        if (genreLabel != null) {
            
            if (currentPlaylistItem != null) {
                
                String temp;
                if ((temp = currentPlaylistItem.fields[5]) != null && 
                    temp.trim().length() != 0) { 
                    
                    genreLabel.setText(temp);
                    
                } else {
                    
                    genreLabel.setText(Strings.items[111] + Strings.items[67]);
                }
                
            } else { 
                
                genreLabel.setText(Strings.items[67]);
            }
        }
                
        if (progressGauge != null) {
            
            progressGauge.setProgress((int)(mediaTime / 1000000));
            
            // The gauge counts whole seconds, matching the duration stored in seconds.
            if (currentPlaylistItem != null) {
        
                progressGauge.setMaxProgress(currentPlaylistItem.duration); 
            }
            
        }
        
        if (bitRateLabel != null) {
            
            // A bit rate above 0 shows the number, 0 shows VBR, -1 shows BAD, and -2 or lower
            // clears the label.
            if (currentPlaylistItem != null && currentPlaylistItem.bitRate > -2) {
                
                if (currentPlaylistItem.bitRate == 0) bitRateLabel.setText("VBR");
                else if (currentPlaylistItem.bitRate < 0) bitRateLabel.setText("BAD");
                else bitRateLabel.setText(String.valueOf(currentPlaylistItem.bitRate));
                
            } else {
                
                bitRateLabel.setText(null);
            }
        }
        
        if (sampleRateLabel != null) {
            
            // The sample rate is shown in kHz with decimals, 44100 as 44.1, and only when the bit
            // rate is positive.
            if (currentPlaylistItem != null && currentPlaylistItem.bitRate > 0) {
                
                sampleRateLabel.setText(String.valueOf(currentPlaylistItem.sampleRate / 1000.0F));
                
            } else {
                
                sampleRateLabel.setText(null);
                
            }
        }        
        
        updateNetAnimation();
        
        // Lyrics are reloaded only while a player exists.
        if (lyricView != null && player != null) {
                        
            lyricView.loadDefaultLyrics();
        }        

    }    
    
    /**
     * Places coverImage into the Cover widget when covers go to a widget (coverMode below 0) and
     * downloads are on; otherwise a cover previously placed there is removed and the skin style
     * restored.
     */
    private void updateCover() {
        
        if (coverView != null) {
            
            if (AppState.downloadCovers && AppState.coverMode < 0) {
            
                Image temp = coverImage;
                coverImage = null;

                if (temp != null && coverImageState != 1) {

                    // The size limit is the shorter screen side but at least 240 pixels: on a
                    // 240x320 screen covers up to 240*240 = 57600 pixels are accepted and larger
                    // ones are dropped.
                    int max = Math.max(Math.min(App.getDisplay().getHeight(), App.getDisplay().getWidth()), 240);
                    int w = temp.getWidth();
                    int h = temp.getHeight();

                    if (w * h <= max * max) {

                        // Only a newly arrived image (state -1) larger than the widget in both
                        // directions is scaled down to the widget size, so an image already placed
                        // is not scaled again.
                        if (coverImageState < 0 && w > coverView.getWidth() && h > coverView.getHeight()) {
                            int[] data = new int[w * h];
                            temp.getRGB(data, 0, w, 0, 0, w, h);
                            temp = ColorBuffer.scaleImage(data, w, h, coverView.getWidth(), coverView.getHeight());
                        }
                        coverView.setImage(temp);
                        coverView.setLayer((LayoutPart) null);
                        coverView.setScaleMode(1);
                        coverView.setAlignMode(0);
                        // State 0 records that the cover lives in the widget, and coverImage is
                        // set to the image actually shown.
                        coverImageState = 0;
                        coverImage = temp;

                    } else { 

                        coverView.setImage((Image)null); 
                        SkinLoader.applyStyle(coverView.getStyle(), coverView);
                        coverImageState = -1;
                    }

                } else {
                    coverView.setImage((Image)null); 
                    SkinLoader.applyStyle(coverView.getStyle(), coverView);
                    coverImageState = -1;
                }

            } else if (coverImageState == 0) {
                coverView.setImage((Image)null);
                SkinLoader.applyStyle(coverView.getStyle(), coverView);
                coverImageState = -1;
            }
            
            // With the cover in the background (state 1) the widget is hidden.
            if (coverImageState == 1) {
                
                coverView.setVisible(false);
                
            } else { 
                
                coverView.setVisible(true);
            }
        }
        
    }    
    
    /**
     * Sets the volume slider and icon and the mode, repeat, alarm, sleep and light icons from
     * current state without refreshing them; callers refresh the panel afterwards.
     */
    public final void updateVolumeWidgets() {
            
        if (volumeBar != null) {
            
            if (muted) volumeBar.setProgress(0);
            else volumeBar.setProgress(AppState.volume);
            volumeBar.setMaxProgress(100);
            
        }
    
        if (volumeIcon != null) {
            
            if (!muted && AppState.volume != 0) {
                
                // Frame 0 is for mute or zero, other levels map to frames from 1: with 5 frames,
                // volume 50 gives 50*4/100+1 = 3.
                volumeIcon.setFrameIndex((AppState.volume * (volumeIcon.getFrameCount() - 1) / 100) + 1);
                
            } else { 
                
                volumeIcon.setFrameIndex(0);
            }
            
        }

        if (playIcon != null) {
            
            playIcon.setFrameIndex(AppState.playMode);
        }

        if (repeatIcon != null) {
            
            // The repeat icon frame is the A-B state 0, 1 or 2.
            repeatIcon.setFrameIndex((int)repeatState[0]);
        }

        if (alarmIcon != null) {

            alarmIcon.setFrameIndex(AppState.alarmOn ? 1 : 0);
        }

        if (sleepIcon != null) {

            sleepIcon.setFrameIndex(sleepTimerActive ? 1 : 0);
        }

        if (lightIcon != null) {

            lightIcon.setFrameIndex(AppState.backlightOn ? 1 : 0);
        }
    }
    
    private void updateNextMedia() {
        
        if (nextMediaLabel != null) {
            
            nextMediaLabel.setText(getNextSongText());
            
        }
    }
    
    /**
     * Predicts the next item as playNext would and formats it as "Artist - Title / Album"; when
     * nothing follows, the placeholder string is returned.
     */
    private String getNextSongText() {
    
        if (currentSong != null && currentSong.size() > 0) {
            
            int nextIndex = currentSong.getIndex() + 1;

            // Mode 1 wraps to the start; mode 3 with randomMode 0 reads the slot after the cursor,
            // random picks cannot be predicted, and the other modes have no next item after the
            // last.
            if (AppState.playMode == 1) {

                nextIndex %= currentSong.size();
            
            } else if (AppState.playMode == 3) { 

                if (AppState.randomMode == 0) {

                    // One slot past the cursor, wrapping to slot 1 after the last slot: with 3
                    // items, cursor 3 gives slot 1.
                    int position = shuffleOrder[0] + 1;

                    if (position > shuffleOrder.length - 1) { position = 1; }
                    nextIndex = shuffleOrder[position];

                } else {   

                    nextIndex = -1;
                }

            } else if (nextIndex > currentSong.size() - 1) {

                nextIndex = -1;
            }

            RecordItem nextSong;
            if ((nextSong = currentSong.getItem(nextIndex)) != null) {

                String nextSongText;    
                int artistIndex = 3;
                int titleIndex = 2;
                int albumIndex = 4;

                if ((nextSongText = nextSong.fields[titleIndex]) == null || 
                        nextSongText.trim().length() == 0) { 

                    // A blank title falls back to the file name before artist and album are added.
                    nextSongText = nextSong.fields[1];
                }  

                if (nextSong.fields[artistIndex] != null && nextSong.fields[artistIndex].trim().length() > 0)
                    nextSongText = nextSong.fields[artistIndex] + " - " + nextSongText;

                if (nextSong.fields[albumIndex] != null && nextSong.fields[albumIndex].trim().length() > 0)
                    nextSongText += " / " + nextSong.fields[albumIndex];

                return nextSongText;    
            }
        }
        return Strings.items[111];
    }
    
    /**
     * Applies font settings for the shown panel: when bits 16-19 of the list or lyric style equal
     * 1 the stored style is used, otherwise the widget's skin style type.
     */
    public final void onPanelShown() {
        
        detachPanels();
        
        if (currentPanel != null && PANEL_NAMES[1].equals(currentPanel.getName())) {
         
            if (playListView != null) {
                // (style >> 16) & 0xF selects one nibble; 0x00010000 gives 1, so
                // AppState.listStyle is applied.
                if ((AppState.listStyle >> 16 & 0x000F) == 1) {
                    
                    playListView.setRowFont(AppState.listStyle);

                } else {

                    playListView.setRowFont(playListView.getStyle().type);
                }    
            }    
            
        } else if (currentPanel != null && PANEL_NAMES[2].equals(currentPanel.getName())) {
            
            if (lyricView != null) {
                if ((AppState.lyricStyle >> 16 & 0x000F) == 1) {
                    
                    lyricView.setStyle(AppState.lyricStyle);

                } else {

                    lyricView.setStyle(lyricView.getStyle().type);
                }
            }
        }
    }
        
    public final void detachPanels() {
        
        RootScreen panel;

        if ((panel = currentPanel) != null) {
            
            panel.relayout();
            panel.invalidate();
        }
    }
    
    /**
     * Reloads the last list by name and positions it on the saved item without opening it;
     * startPending defers the open, and the saved position is converted from ms to microseconds
     * for the seek.
     */
    public final void restoreLastSong() {
        
        ListModel lastSongs = new ListBoxWidget(null).loadPlaylist(AppState.lastListName);
        
        // lastListIndex is one-based with 0 meaning none: 3 selects index 2, and 5 on a 4-item
        // list restores nothing.
        if (lastSongs != null && AppState.lastListIndex > 0 && AppState.lastListIndex <= lastSongs.size()) {
            
            lastSongs.setIndex(AppState.lastListIndex - 1);
            setCurrentSong(lastSongs);
            currentPlaylistItem = lastSongs.getCurrentItem();
            
            if (currentPlaylistItem != null) {
            
                // positionMs 65000 gives mediaTime 65,000,000 microseconds.
                mediaTime = (long)AppState.positionMs * 1000;
                startPending = true;
            }
        }
        
    }
    
    public final RootScreen getCurrentPanel() { return currentPanel;}
    
    /**
     * Shows the panel with that name, compared through intern(); returns false for null, for the
     * panel already shown, or when no panel matches. Before skins load, the name is matched
     * against PANEL_NAMES and showPanelIndex loads them.
     */
    public final boolean switchPanelByName(String name) {        
        
        if (name != null) {
            
            if (currentPanel != null && name.equals(currentPanel.getName())) { return false; }
            
        } else {
            
            return false;
        }
        
        if (panels != null) {
        
            for (int i = 0; i < panels.length; i++) {
            
                if (panels[i].getName() != null && panels[i].getName().intern() == name.intern()) { return showPanelIndex(i, true); }
            }
            
            return false;
        }
        
        for (int i = 0; i < PANEL_NAMES.length; i++) {
    
            if (PANEL_NAMES[i].intern() == name.intern()) { return showPanelIndex(i, true); }
        }
        
        return false;
    }    
    
    /**
     * Walks from panelIndex forward or backward with wrap-around to the first panel that is not
     * current, not empty and, unless all, in menu mode. If the walk comes back to its start, the
     * start index clamped into range is returned.
     */
    private int findNextPanel(int panelIndex, boolean forward, boolean all) {
        
        if (panels == null || panels.length <= 0) return -1;
        
        int index = panelIndex;
        int origin = index;
        
        do {
            
            if (index < 0) {
                
                // Out-of-range positions wrap: -1 becomes the last index, length becomes 0.
                index = panels.length - 1;
                
            } else if (index > panels.length - 1) {
             
                index = 0;
            }
            
            if (panels[index] != currentPanel && panels[index] != null
                     && (all || panels[index].isMenuMode()) ) { break; }
            
             index = forward ?  index + 1 :  index - 1;

        } while (index != origin);
        
        // A start of -1 or length that found no match is clamped so the caller still gets a valid
        // array index.
        if (index < 0) { index = 0; }
        else if (index > panels.length - 1) { index = panels.length - 1; }
        
        return index;
    }
        
    public final boolean switchPanel(int panelIndex) { return showPanelIndex(panelIndex, true); }    

    /**
     * Shows an arbitrary screen, such as the help screen, with the same rebinding steps as
     * showPanelIndex and the forward transition; AppState.panelIndex changes only if the screen is
     * one of the loaded panels.
     */
    public final boolean showPanel(RootScreen newPanel) {
        
        if (newPanel != null && newPanel != currentPanel) {
            
            LyricsScreen oldLyricView = lyricView;
            
            boolean asPopup = false;
            
            // Widget references are cleared before the old panel is hidden, so the tick loop stops
            // touching them during the switch.
            clearPanels();
            
            synchronized(lock) {

                if (currentPanel != null) {
                    
                    currentPanel.hide(); 
                    currentPanel = null;  
                    // A panel already showing makes the transition clip to the new panel's
                    // background.
                    asPopup = true;
                }                
            }
            
            newPanel.setHandler(this);
              
            newPanel.prepare();
            
            loadButtons(newPanel);
            
            // The previous lyrics view is released unless the new panel's lyrics view is in state
            // 5.
            if (lyricView != null && lyricView.getState() != 5 
                    && oldLyricView != null) {
                oldLyricView.release();
            }
                  
            if (analyzerView != null) {
            
                analyzerView.setActive(!AppState.analyzerOff);
            }
            
            updateButtons();
            updateLabels();
            updateCover();
            updateNextMedia();
            updateVolumeWidgets();
           
            if (AppState.animations) {
                
                Transition effect = new ScreenTransition();
            
                if (asPopup) effect.setClipArea(newPanel.getBackground());
            
                Transition.animate(effect, null, 0, -newPanel.getWidth(), 0, newPanel, newPanel.getWidth(), 0, 0, 0, newPanel.getWidth() >> 2, 1);
            
            }
            
            App.getDisplay().show(newPanel);
      
            // currentPanel is set only after display.show, so it stays null throughout the
            // rebinding above.
            currentPanel = newPanel;
            
            if (panels != null) {
                
                for (int i = 0; i < panels.length; i++) {
            
                    if (newPanel == panels[i]) { AppState.panelIndex = i; break; }
                }
            }
            
            // The playlist marks the current index with the player state, PREFETCHED for a pending
            // restore, or 0 when idle.
            if (playListView != null && currentSong != null) {
                
                playListView.reset();
                
                if (player != null) 
                    playListView.setPlayState(currentSong.getIndex(), player.getState());
                else if (startPending) 
                    playListView.setPlayState(currentSong.getIndex(), Player.PREFETCHED);
                else 
                    playListView.setPlayState(currentSong.getIndex(), 0);
            }
            
            // Skin state sets follow the player: Event_Stop when closed or absent, Event_Pause
            // when realized or prefetched, Event_Play when started; Event_PanelShowed follows in
            // every case.
            if (player != null) {
                
                switch (player.getState()) {
                    case Player.CLOSED:
                    case Player.UNREALIZED:
                    newPanel.loadStates("Event_Stop");
                    break;

                    case Player.REALIZED:
                    case Player.PREFETCHED:
                    newPanel.loadStates("Event_Pause");
                    break;

                    case Player.STARTED:
                    newPanel.loadStates("Event_Play");
                    break;
                    
                    default:
                    break;
                }

            } else { newPanel.loadStates("Event_Stop"); }
            
            newPanel.loadStates("Event_PanelShowed");
         
            return true;
        }
        
        return false;
    }
    
    /**
     * Shows a panel by index, loading the skin's panels on first use. findNextPanel searches from
     * panelIndex, forward when it lies past the stored index. Returns false when no panels load or
     * the result is empty or already shown.
     */
    public final boolean showPanelIndex(int panelIndex, boolean includeAll) {
        
        if (panels == null) {
            
            int skinType = App.getDisplay().getSkinType();
            SkinLoader loader = new SkinLoader();
            
            try {
            
                panels = loader.loadPanels(skinType);
                
                // If the skin type yields no panels, the other type is tried: 0 falls back to 5
                // and anything else to 0. A load exception is swallowed and leaves panels as last
                // assigned.
                if (panels == null || panels.length == 0) { 
               
                    int newSkinType;
                    if (skinType == 0)  newSkinType = 5;
                    else newSkinType = 0;
                
                    panels = loader.loadPanels(newSkinType);
                }
            
            } catch (Exception ex) { }
        }
        
        if (panels != null && panels.length > 0) {
            
            // Direction comes from the stored index: asking for 2 while on 1 walks forward and
            // uses the forward transition, asking for 0 walks backward.
            boolean forward = panelIndex > AppState.panelIndex;
            
            int index = findNextPanel(panelIndex, forward, includeAll);
            
            // A failed search lands on an empty slot or the current panel, and nothing changes.
            if (panels[index] == null
                        || panels[index] == currentPanel) { return false; }            

            LyricsScreen oldLyricView = lyricView;
            
            boolean asPopup = false;
            
            clearPanels();
            
            synchronized(lock) {

                if (currentPanel != null) {
                    
                    currentPanel.hide(); 
                    currentPanel = null;  
                    asPopup = true;
                }                
            }
            
            RootScreen newPanel = panels[index];
            newPanel.setHandler(this);
              
            newPanel.prepare();
            
            loadButtons(newPanel);
            
            if (lyricView != null && lyricView.getState() != 5 
                    && oldLyricView != null) {

                oldLyricView.release();
            }
                  
            if (analyzerView != null) {
            
                analyzerView.setActive(!AppState.analyzerOff);
            }
            
            updateButtons();
            updateLabels();
            updateCover();
            updateNextMedia();
            updateVolumeWidgets();
           
            if (AppState.animations) {
                
                Transition effect = new ScreenTransition();
            
                if (asPopup) effect.setClipArea(newPanel.getBackground());
                                
                // The backward transition mirrors the forward one with the offsets negated.
                if (!forward)  Transition.animate(effect, null, 0, newPanel.getWidth(), 0, newPanel, -newPanel.getWidth(), 0, 0, 0, newPanel.getWidth() >> 2, 1);
                else Transition.animate(effect, null, 0, -newPanel.getWidth(), 0, newPanel, newPanel.getWidth(), 0, 0, 0, newPanel.getWidth() >> 2, 1);
            }
            
            App.getDisplay().show(newPanel);
      
            currentPanel = newPanel;

            // Only menu-mode panels become the stored panelIndex, so swipes and side keys cycle
            // among them.
            if (newPanel.isMenuMode()) AppState.panelIndex = index;
            
            if (playListView != null && currentSong != null) {
                
                playListView.reset();
                
                if (player != null) 
                    playListView.setPlayState(currentSong.getIndex(), player.getState());
            
                else if (startPending) 
                    playListView.setPlayState(currentSong.getIndex(), Player.PREFETCHED);
            
                else 
                    playListView.setPlayState(currentSong.getIndex(), 0);
            }
            
            // Non-main panels show their key help as a hint, and the equalizer clears it.
            if (!PANEL_NAMES[0].equals(newPanel.getName())) {
                if (PANEL_NAMES[1].equals(newPanel.getName())) {
                    
                    showHint("[3]/ [9] - предыдущ./ следующ. стр, [#] - поиск файлов");
                    
                } else if (PANEL_NAMES[2].equals(newPanel.getName())) {
                    
                    showHint("[Вверх]/ [Вниз] +/ --0.5с, [9] - вкл./ откл. автопоиск и загрузку текстов из сети");
                    
                } else if (PANEL_NAMES[3].equals(newPanel.getName())) {
                    
                    showHint("");
                }
            }
            if (player != null) {
                
                switch (player.getState()) {
                    
                    case Player.CLOSED:
                    case Player.UNREALIZED:
                    newPanel.loadStates("Event_Stop");
                    break;

                    case Player.REALIZED:
                    case Player.PREFETCHED:
                    newPanel.loadStates("Event_Pause");
                    break;

                    case Player.STARTED:
                    newPanel.loadStates("Event_Play");
                    break;
                    
                    default:
                    break;
                }

            } else { newPanel.loadStates("Event_Stop"); }
            
            newPanel.loadStates("Event_PanelShowed");
         
            return true;
        }
        
        return false;        
    }    
        
    public final Image getCoverImage() { return coverImage; }
    
    /**
     * Handles four kinds of action. Menu picks (MenuItem) are matched by identity against
     * Menus.presets. The others are panel input (RootScreen), soft commands (PopupMenu),
     * and results of the shared aboutBox dialog.
     */
    public final void handleEvent(ColorBuffer action) { onCommand(action); }

    /**
     * Dispatches by the action's owner: menu items by identity against Menus.presets, panel key
     * and touch events to handlePanelKey, soft-key menus by name, and finished dialog results by
     * the dialog's name.
     */
    public final void onCommand(ColorBuffer action) {
      
        if (action.getOwner() instanceof MenuItem) {          
            
            MenuItem choice = (MenuItem)action.getOwner();

            // Menu items are compared by reference, so Menus.presets must hold the exact objects
            // shown in the menus.
            if (choice == Menus.presets[9]) {
                
                showDialog("SCANCONFIRM", Strings.items[15], Strings.items[183] + '?', null, 3, false, true);
                
            } else if (choice == Menus.presets[10]) {
                
                OptionsForm opts = new OptionsForm();
                
                App.getDisplay().show(opts);
            
            } else if (choice.getParentMenu() == Menus.presets[0].getSubMenu()) {
                
                switchPanelByName(choice.getName());
                
                if (choice == Menus.presets[12]) {
                    
                    this.openPanelUrl("playlist:///");
                }
                
            } else if (choice == Menus.presets[98]) {
                
                // analyzerOff follows the checkbox, and the analyzer is switched only when its
                // state differs.
                AppState.analyzerOff = choice.isChecked();
                
                if (analyzerView != null && analyzerView.isActive() != !choice.isChecked()) { 
                
                    analyzerView.setActive(!choice.isChecked()); 
                }

            } else if (choice == Menus.presets[8]) {
                
                // With confirmExit set a dialog named EXIT asks first, and result 1 quits in the
                // dialog branch below.
                if (AppState.confirmExit)
                    showDialog("EXIT", Strings.items[113], Strings.items[106] + '?', null, 3, true, AppState.animations);
                else TTPod.getInstance().quit();
            
            } else if (choice == Menus.presets[15]) {
                
                togglePlay();
            
            } else if (choice == Menus.presets[16]) {
                
                stopOrSleep();
            
            } else if (choice == Menus.presets[17]) {
                
                // Menu seeks move at least 5 seconds, more when seekSeconds is larger.
                seekBy(-Math.max(5, AppState.seekSeconds));
            
            } else if (choice == Menus.presets[18]) {
                
                seekBy(Math.max(5, AppState.seekSeconds));
            
            } else if (choice == Menus.presets[19]) {
                
                playPrevious();
            
            } else if (choice == Menus.presets[20]) {
                
                playNext();
            
            } else if (choice == Menus.presets[39]) {
                        
                // Toggles between skin types 0 and 5 based on the type now on display; the item
                // text swaps to name the other choice with its bound key.
                if ((AppState.skinType = App.getDisplay().getSkinType()) > 0) {

                    AppState.skinType = 0;
                    choice.setText(Strings.items[49] + ' ' + 
                            KeyNames.getKeyName(AppState.keyMap[17], false));
                    
                } else {

                    AppState.skinType = 5;
                    choice.setText(Strings.items[48] + ' ' + 
                            KeyNames.getKeyName(AppState.keyMap[17], false));
                    
                }
                        
                int screenType = AppState.skinType;
                
                // Panels are dropped and rebuilt: hide the old panel, clear references, apply the
                // new skin, paint a notice on the back buffer, reset menus and reshow the stored
                // panel.
                panels = null;
                       
                if (currentPanel != null) {
                            
                    currentPanel.hide(); 
                    currentPanel = null;
                }                    
                
                clearPanels();

                App.getDisplay().applySkin(screenType);
                        
                AppState.skinType = screenType;
                            
                Image buffer = App.getDisplay().getBackBuffer();
                                    
                if (buffer != null) { 

                    GraphicsPainter g = new GraphicsPainter(buffer.getGraphics());
                    int w = buffer.getWidth();
                    int h = buffer.getHeight();
                                
                    g.setColor(0);
                    g.fillRect(0, 0, w, h);
                    g.setColor(0xFFFFFF);
                                
                    TextFont font = TextFont.getDefault();
                    g.setFont(font);
                    // The shift binds after the subtraction, so on a 320-pixel screen with a
                    // 20-pixel font y is (320-20)/2 = 150.
                    g.drawText("Установка скина", w >> 1, h - font.getHeight() >> 1, GraphicsPainter.ANCHOR_HCENTER | GraphicsPainter.ANCHOR_TOP);
                }
                        
                Menus.reset();
                                    
                showPanelIndex(AppState.panelIndex, true);
            
            } else if (choice == Menus.presets[21]) {
                
                // Volume steps by AppState.volumeStep; setVolume clamps to 0..100 and unmutes
                // first if muted.
                setVolume(AppState.volume + AppState.volumeStep);
            
            } else if (choice == Menus.presets[22]) {
                
                setVolume(AppState.volume - AppState.volumeStep);
            
            } else if (choice == Menus.presets[33]) {
                
                try {
                    
                    // Each use advances the A-B state: 0 to 1 sets the start, 1 to 2 sets the end,
                    // and 2 back to 1 sets a new start; positions come from getMediaTime, which
                    // returns 0 without a player.
                    int state = (int)(repeatState[0] % 2) + 1;

                    repeatState[state] = getMediaTime();
                    repeatState[0] = state;
                
                    if (repeatIcon != null) {
                        repeatIcon.setFrameIndex(state);
                        repeatIcon.refresh();
                    }
                    // State 1 shows Strings.items[41] and state 2 items[40], with the bound key
                    // name.
                    choice.setText( Strings.items[42 - state] + ' ' +
                            KeyNames.getKeyName(AppState.keyMap[5], false));
                    showHint(state == 1 ? "Установлена начальная точка отрезка" : "Установлена конечная точка отрезка");

                } catch (Exception e) {}
            
            } else if (choice == Menus.presets[34]) {
                
                // Clears A-B repeat; the menu item goes back to its first text.
                repeatState[0] = 0;
                if (repeatIcon != null) {
                    
                    repeatIcon.setFrameIndex(0);
                    repeatIcon.refresh();
                }
                Menus.presets[33].setText( Strings.items[40] + ' ' +
                            KeyNames.getKeyName(AppState.keyMap[5], false));
                showHint("Повтор отменен");
            
            } else if (choice == Menus.presets[106]) {
                
                // Rate steps are one eighth of the player's range; setRate clamps, and
                // Integer.MAX_VALUE restores the default rate.
                setRate(currentRate + rateStep);
            
            } else if (choice == Menus.presets[107]) {
                
                setRate(currentRate - rateStep);            

            } else if (choice == Menus.presets[108]) {
                
                setRate(Integer.MAX_VALUE);

            } else if (choice == Menus.presets[35]) {
                
                AppState.showRemaining = choice.isChecked();
        
            } else if (choice == Menus.presets[36]) {
                
                // The menu canvas is ticked by the run loop until it asks to close.
                menuPanel = new MessageCanvas();
                
                App.getDisplay().show(menuPanel);
            
            } else if (choice == Menus.presets[105]) {
                
                // The sign of backgroundMode carries on/off while its magnitude keeps the choice;
                // turning on with no mode or a path shorter than 5 characters asks for an image
                // first and leaves the item unchecked.
                if (choice.isChecked()) {
                    
                    if (AppState.backgroundMode == 0 || AppState.backgroundPath == null || AppState.backgroundPath.trim().length() < 5) {
                        
                        showDialog("ID_ASKSETBG", "Фоновый рисунок", "Откройте изображение через файловую систему.", null, 3, false, AppState.animations);
                        choice.setChecked(false);
                        return;
                        
                    } else {
                        
                        AppState.backgroundMode = Math.abs(AppState.backgroundMode);
                    }
                    
                } else {
                    
                    AppState.backgroundMode = -Math.abs(AppState.backgroundMode);
                }
                
                // The background is reloaded only when some mode is set.
                if (currentPanel != null && AppState.backgroundMode != 0) {
                    
                    currentPanel.reloadBackground();
                    currentPanel.refresh();
                }
                
            } else if (choice == Menus.presets[38]) {
                
                toggleSleepTimer();
                
            } else if (choice == Menus.presets[37]) {
                
                // backlightOn follows the checkbox; the key and icon paths flip it first and then
                // come here.
                AppState.backlightOn = choice.isChecked();

                if (lightIcon != null) {

                    if (AppState.backlightOn)
                        lightIcon.setFrameIndex(1);
                    else 
                        lightIcon.setFrameIndex(0);

                    lightIcon.refresh();
                }
                // presets[72] is disabled while the backlight is forced on, and shows checked only
                // when options has value 1 set and the backlight is not forced.
                Menus.presets[72].setChecked(!AppState.backlightOn && (AppState.options & 1) == 1);
                Menus.presets[72].setEnabled(!AppState.backlightOn);
                showHint(Strings.items[46] + 
                        (AppState.backlightOn ? Strings.items[126] : Strings.items[127])); 
        
            } else if (choice == Menus.presets[40]) {
                
                SmsForm form = new SmsForm();
                
                App.getDisplay().show(form);
            
            } else if (choice == Menus.presets[47]) {
                
                showDialog("ABOUT", Strings.items[56], null, new String[]{TextWrapper.decode(TTPod.keyBytesF), Strings.items[207] + TextWrapper.decode(TTPod.versionPartA) + TextWrapper.decode(TTPod.keyBytesD), TextWrapper.decode(TTPod.versionPartB)}, 4, true, AppState.animations);
        
            } else if (choice == Menus.presets[97]) {
                
                // Reuses the shared dialog to list theme author, version, e-mail and web page when
                // the skin provides them, each line ended by \r.
                if (currentPanel != null) { 
                
                    aboutBox.setName("ABOUT");
                    aboutBox.setAlign(GraphicsPainter.ANCHOR_DEFAULT);

                    if (SkinLoader.themeName != null) aboutBox.setTitle(SkinLoader.themeName);
                    else aboutBox.setTitle(Strings.items[168]);

                    StringBuffer info = new StringBuffer();

                    if (SkinLoader.themeAuthor != null) { info.append("Автор"); info.append(":"); info.append(SkinLoader.themeAuthor); info.append("\r"); }
                    if (SkinLoader.themeVersion != null) { info.append(Strings.items[207]); info.append(":"); info.append(SkinLoader.themeVersion); info.append("\r"); }
                    if (SkinLoader.themeEmail != null) { info.append("E-mail"); info.append(":"); info.append(SkinLoader.themeEmail); info.append("\r"); }
                    if (SkinLoader.themeWebPage != null) { info.append("Веб-сайт"); info.append(":"); info.append(SkinLoader.themeWebPage); }

                    aboutBox.setMessage(info.toString());
                    aboutBox.setType(1);
                    aboutBox.setDismissable(true);

                    this.currentPanel.showPopup(aboutBox, AppState.animations);
                }
                
            } else if (choice == Menus.presets[109]) {

                // Help runs in its own screen over the current panel, shown through showPanel
                // because it is not one of the skin panels.
                RootScreen cp = new RootScreen(null, currentPanel);
                HelpView hv = new HelpView();
                cp.addItem(hv);
                
                cp.prepare();
                hv.loadHelp();
                cp.setFocused(hv);
                hv.setVisible(true);
                
                AppController.getInstance().showPanel(cp);
                
            } else {
                
                PopupMenu cg = choice.getParentMenu();
                
                // Play-mode submenu: the picked position becomes the mode and the other entries
                // are unchecked.
                if (cg == Menus.presets[2].getSubMenu()) {

                    for (int i = 0; i < cg.size(); i++) {
                        
                        Widget ch = cg.getItem(i);
                        if (ch == choice) {
                            
                            setPlayMode(i);
                            
                        } else {
            
                            ch.setChecked(false);
                        }
                    }

                    // The mode in effect is checked; without a list setPlayMode keeps the old one.
                    cg.getItem(AppState.playMode).setChecked(true);
                
                } else if (cg == Menus.presets[7].getSubMenu()) {

                    // Theme submenu: a checked folder entry (name ending in /) tries a skin file
                    // for the screen resolution, then for the size class, then skin.xml, and any
                    // other entry is loaded as named. Success drops the panels and reshows them.
                    for (int i = 0; i < cg.size(); i++) {
                        
                        Widget ch = cg.getItem(i);
                        if (ch == choice) {

                            if (choice.isChecked()) {
                                
                                if (choice.getName() != null && choice.getName().endsWith("/")
                                        &&  (
                                                SkinLoader.loadTheme(choice.getName() + "skin" + TTPod.screenResolution + ".xml")
                                                || SkinLoader.loadTheme(choice.getName() + "skin" + TTPod.screenSizeClass + ".xml") 
                                                || SkinLoader.loadTheme(choice.getName() + "skin.xml")) || SkinLoader.loadTheme(choice.getName())){
                                
                                    this.panels = null;

                                    Menus.reset();

                                    showPanelIndex(AppState.panelIndex, true);
                                }
                                
                            } else {
                                
                                // Unchecking the active theme is undone.
                                choice.setChecked(true);
                            }
                            
                        } else {
            
                            ch.setChecked(false);
                        }
                    }
                    // after a failed load the check goes back to the theme in use
                    Menus.reset();

                } else if (cg == Menus.presets[5].getSubMenu()) {

                    // File browser submenu: opens a browser form with the menu's data.
                    FileBrowserForm form = new FileBrowserForm(cg.getData());
                    App.getDisplay().show(form);

                } else if (cg == Menus.presets[6].getSubMenu()) {

                    // Language submenu: a successful Strings.load resets menus, reloads panel
                    // texts and resets the playlist widget of every panel to an empty path.
                    for (int i = 0; i < cg.size(); i++) {
                        
                        Widget ch = cg.getItem(i);
                        if (ch == choice) {

                            if (choice.isChecked()) {

                                Logger.log(choice.getName(), true);

                                if (Strings.load(choice.getName()) && currentPanel != null) {

                                    Menus.reset();
                                    currentPanel.reloadTexts();
                                    currentPanel.invalidate();

                                    for (int j = 0; j < panels.length; j++) {                                    

                                        Object test;
                                        if (panels[j] != null && (test = panels[j].findChild("PlayList")) instanceof ListBoxWidget) { 

                                            ((ListBoxWidget)test).resetItems();
                                            ((ListBoxWidget)test).refreshList();
                                            ((ListBoxWidget)test).setPath("");                                            
                                        }
                                    } 

                                    currentPanel.refresh();
                                }
                                
                            } else {

                                // Unchecking the active language is undone.
                                choice.setChecked(true);
                            }

                         } else {
            
                            ch.setChecked(false);
                        }
                    }
                    // after a failed load the check goes back to the language in use
                    Menus.reset();

                } else if (cg == Menus.presets[3].getSubMenu()) {
                    
                    int index;

                    // Finds the picked entry's position, which selects the action: 0 and 1 open
                    // the edit form for lyrics or cover search, 5 sends an SMS about the item, and
                    // the others build a web address.
                    for (index = 0; index < cg.size() && cg.getItem(index) != choice; index++) { }

                    if (index == 0) {
                        
                        showEditForm(0);
                
                    } else if (index == 1) {
                        
                        showEditForm(1);

                    } else if (index == 5) {

                        // Sharing needs a playing item; the message is the decoded app text, the
                        // artist or a space, and the title or the file name without extension.
                        if (currentPlaylistItem != null) {
                
                            new SmsForm();

                            String artistName = currentPlaylistItem.fields[3];
                    
                            // A blank artist becomes a single space so the message keeps its
                            // spacing.
                            if (artistName == null || artistName.length() == 0) { artistName = " "; }

                            String smsText = TextWrapper.decode(TTPod.keyBytesF) + ' ' + artistName;
                            
                            String songTitle;
                            int dot;
                            if (((songTitle = currentPlaylistItem.fields[2]) == null || songTitle.trim().length() == 0)
                                    && (songTitle = currentPlaylistItem.fields[1]) != null
                                    && (dot = songTitle.lastIndexOf('.')) > 0) { 

                                songTitle = songTitle.substring(0, dot);
                            }
                    
                            final String message = smsText + " " + songTitle;
                            
                            // as from the SMS form: sent off the event thread, a failure shown
                            new Thread() {
                                public void run() {
                                    if (!SmsForm.sendSms("10000000", message)) showHint(Strings.items[205]);
                                }
                            }.start();
                        }

                    } else {

                        String url = null;
                        // the hidden addresses are placed under the server setting
                        String base = AppState.serverUrl + TextWrapper.decode(new int[] {
                            -105, -118, -119, -116, -63, -53, -54, -127, -106, -122, -57, -128,
                            -129, -126, -126, -116, -63, -117, -130, -129, -68
                        });

                        // Index 2 searches by title or by file name without extension, 3 opens the
                        // base page, 4 another fixed page; other positions leave url null, which
                        // openUrl ignores.
                        switch (index) {
                            case 2:
                            if (currentPlaylistItem != null) {
                                
                                String searchTitle; 

                                if (((searchTitle = currentPlaylistItem.fields[2]) == null || searchTitle.trim().length() == 0)
                                        && (searchTitle = currentPlaylistItem.fields[1]) != null && searchTitle.lastIndexOf('.') > 0) 
                                    searchTitle = searchTitle.substring(0, searchTitle.lastIndexOf('.'));

                                url = base + "song/search?key=" + TextWrapper.encode(searchTitle) + "&type=web";
                            }
                            break;

                            case 3:
                                url = base;
                                break;

                            case 4:
                                url = AppState.serverUrl + TextWrapper.decode(new int[] {
                                    -105, -118, -119, -116, -63, -53, -54, -124, -120, -122, -116, -111,
                                    -59, -130, -131, -128, -128, -118, -65, -119, -132, -131, -70, -87, -127, -140,
                                    -138, -137, -90, -129, -139, -137, -134, -144, -151
                                });
                                break;
                                
                            default:
                                break;
                        }

                        openUrl(url);
                    } 
                }
            }
        
        } else if (action.getOwner() instanceof RootScreen) {

            // Key and touch events from a panel.
            handlePanelKey((RootScreen)action.getOwner(), action);
    
        } else if (action.getOwner() instanceof PopupMenu) {
            
            if (((PopupMenu)action.getOwner()).getName() == "EXIT") {
            
                onCommand(new ColorBuffer(Menus.presets[8]));

            } else if (((PopupMenu)action.getOwner()).getName() == "RETN") {

                int index;
                // If the current panel is the stored one, the stored index falls back to Main, so
                // the key leaves the panel instead of redisplaying it.
                if (currentPanel != null && (index = indexOfPanel(currentPanel.getName())) == AppState.panelIndex) {
                    
                    AppState.panelIndex = indexOfPanel(PANEL_NAMES[0]);
                }
                
                showPanelIndex(AppState.panelIndex, true);
            }
                    
        } else if (action.getOwner() == aboutBox && action.getType() == -1) { 

            if (aboutBox.getName() == "SCAN") {

                // Result 2 cancels the scan, which the scanning thread sees between entries, and
                // the lists are reloaded at once.
                if (aboutBox.getResult() == 2) { 

                    scanCancelled = true; 
                    reloadLibrary();
                }

                updateLabels();

            } else if (aboutBox.getName() == "EXIT") {

                // Result 1 confirms exit.
                if (aboutBox.getResult() == 1) { TTPod.getInstance().quit(); }

            } else if (aboutBox.getName() == "ABOUT") {

                // Result 3 opens the about form.
                if (aboutBox.getResult() == 3) { App.getDisplay().show((Displayable) new AboutForm()); }

            } else if (aboutBox.getName() == "SCANCONFIRM") {

                // Result 2 on the non-dismissable prompt hides it and makes the dialog dismissable
                // again; result 1 starts a scan of the roots.
                if (aboutBox.getResult() == 2 && !aboutBox.isDismissable() && currentPanel != null) { 
                    
                    currentPanel.hidePopup(aboutBox, AppState.animations); 
                    aboutBox.setDismissable(true);
                    
                } else if (aboutBox.getResult() == 1) {

                    aboutBox.setName("SCANDETAIL");
                    
                    scanCancelled = false;
                    scanDirCount = 0;
                    scanFoundCount = 0;
                    // Playback stops before the scan, and the progress dialog is set up before the
                    // thread starts so its lines exist when the thread rewrites them.
                    stopPlayback();
                                            
                    Thread thread = new ScanRootsThread(this, false);

                    showScanProgress();

                    thread.start();
                }

            } else if (aboutBox.getName() == "SCANDETAIL") {
                
                reloadLibrary();

            } else if (aboutBox.getName() == "ID_ASKSETBG") {

                // Result 1 opens the file browser root in the List panel to pick an image;
                // anything else just hides the prompt.
                if (aboutBox.getResult() == 1) {

                    openPanelUrl("file:///");
                    
                } else {
                    
                    currentPanel.hidePopup(aboutBox, AppState.animations);
                }
            } else if (aboutBox.getName() == "ID_BUFFERING") {
                
                // Result 2 while buffering cancels the copy run by the helper registered through
                // setBufferCopier.
                if (aboutBox.getResult() == 2 && bufferCopier != null) {
                
                    bufferCopier.setCancelled(true);
                }
                
            } else if (aboutBox.getName() != null) {

                // Any other name is the address a prompt was raised for in openUrl: result 1 opens
                // a fixed alternative, anything else the address itself.
                String url;

                if (aboutBox.getResult() == 1) {

                    url = "http://gg.example:8011/gg/go.php?ad_id=1003&client=1";
                    
                } else { 

                    url = aboutBox.getName(); 
                }
                
                openUrl(url);
            }
        } 
    }
    
    /**
     * Switches to the List panel and points its list at url, clearing items and search text;
     * nothing changes in the list when it already shows that path.
     */
    private void openPanelUrl(String url) {
        
        if (currentPanel != null) {
            
            currentPanel.hidePopup(aboutBox, false);
            // panels[1] is the List panel, so panels must be loaded before this runs.
            showPanel(panels[1]);
            
            if (playListView != null && !playListView.getPath().equals(url)) {
                
                // Animations are off while the list changes and the saved setting is restored
                // afterwards.
                boolean animation = AppState.animations;
                AppState.animations = false;
                playListView.clearItems();
                playListView.setPath(url);
                playListView.setSearchText((String)null);
                
                AppState.animations = animation;
            }
        }
    }
    
    /**
     * Builds a form with the title, or the file name without extension, and the artist for a
     * lyrics (0) or cover (1) search; commandAction tells them apart by the form title object.
     */
    private void showEditForm(int dialogId) {
    
        RecordItem item = this.currentPlaylistItem;
                        
        if (item != null) {

            Form form = new Form(null);

            String songTitle;
            int dot;
            if (((songTitle = item.fields[2]) == null || songTitle.trim().length() == 0)
                    && (songTitle = item.fields[1]) != null
                    && (dot = songTitle.lastIndexOf('.')) > 0) { 

                songTitle = songTitle.substring(0, dot);
            }

            // Fields hold up to 1024 characters with no input constraint.
            TextField se = new TextField(Strings.items[164], songTitle, 1024, 0);
            form.append(se);

            TextField sa = new TextField(Strings.items[66], item.fields[3], 1024, 0);
            form.append(sa);

            if (dialogId == 0) {

                form.setTitle(Strings.items[36]);
                
            } else {

                form.setTitle(Strings.items[37]);
            }
    
            Command c1 = new Command(Strings.items[1], Command.OK, 0);
            form.addCommand(c1);
    
            Command c3 = new Command(Strings.items[3], Command.CANCEL, 3);
            form.addCommand(c3);
            // OK and Cancel both go to commandAction, which closes the form.
            form.setCommandListener(this);
            App.getDisplay().show(form);
        }
                
    } 
    
    /**
     * The first call, while flag value 8 is clear and appFlag compares below "3000" as a string,
     * only raises a prompt named after the address and sets the flag; later calls open the address
     * with TTPod.buildStatsQuery appended. Errors are logged.
     */
    public final void openUrl(String url) {
        
        if (url != null) {
            
            if ((AppState.flags & 8) == 0 && TTPod.appFlag.compareTo("3000") < 0) {
                
                showDialog(url, Strings.items[62], "Хотите установить  UCWEB(Китай)?", null, 3, true, AppState.animations);

                AppState.flags |= 8;
                
            } else {

                try {
                    ((MIDlet) TTPod.getInstance()).platformRequest(url + TTPod.buildStatsQuery());
                    
                } catch (Exception e) { Logger.log(e.getMessage(), url); }
            } 
        }
    }
    
    /**
     * Sets the play mode modulo 4 (0 stops after the last item, 1 wraps, 2 repeats the item, 3
     * shuffles) and moves the menu check. Without a current list the mode stays and its item is
     * checked again.
     */
    public final void setPlayMode(int mode) {

        PopupMenu modeMenu;
        Widget oldChoice;
        if ((modeMenu = Menus.presets[2].getSubMenu()) != null && 
            (oldChoice = modeMenu.getItem(AppState.playMode)) != null) {
            
            oldChoice.setChecked(false);  
        }

        if (currentSong != null) {

            // 4 wraps to 0, which is how taps on the play icon cycle the modes.
            int newMode = mode % 4;

            if (newMode == 3) {

                // The array is reused when its length still fits, then reset to the identity
                // 0..n-1 in slots 1..n before shuffling.
                if (shuffleOrder == null || shuffleOrder.length != (currentSong.size() + 1)) { shuffleOrder = new int[currentSong.size() + 1]; }

                for (int i = 1; i < shuffleOrder.length; i++) { shuffleOrder[i] = i - 1; }

                shuffleOrder();
            } 

            AppState.playMode = newMode;

            if (playIcon != null)  {
                
                playIcon.setFrameIndex(newMode); 
                playIcon.refresh();
            }
            updateNextMedia();
            if (nextMediaLabel != null) nextMediaLabel.refresh(); 
        }

        Widget newChoice;
        // The item of the mode in effect ends up checked.
        if (modeMenu != null && (newChoice = modeMenu.getItem(AppState.playMode)) != null) { newChoice.setChecked(true); }
        
    }
    
    /**
     * Shuffles slots 1..n under lock by swapping each with a random slot, then moves the current
     * index to slot 1 and sets the cursor to 1, so the item playing stays first in the new round.
     * With 3 items and current index 1, [_, 2, 1, 0] becomes [1, 1, 2, 0].
     */
    private void shuffleOrder() {
        
        synchronized(lock) {

            // The cursor slot is zeroed while the permutation is rebuilt and set to 1 at the end.
            shuffleOrder[0] = 0;

            for (int i = 1; i < shuffleOrder.length; i++) {

                int temp = shuffleOrder[i];

                // random.nextInt(length - 1) + 1 gives a slot from 1 to n, never the cursor slot
                // 0.
                int swapIndex = random.nextInt(shuffleOrder.length - 1) + 1;

                shuffleOrder[i] = shuffleOrder[swapIndex];
                shuffleOrder[swapIndex] = temp;
            }

            int currentIndex;
            if ((currentIndex = currentSong.getIndex()) != shuffleOrder[1]) {

                for (int i = 1; i < shuffleOrder.length; i++) {

                    if (shuffleOrder[i] == currentIndex) { 

                        int temp = shuffleOrder[1];
                        shuffleOrder[1] = shuffleOrder[i];
                        shuffleOrder[i] = temp;
                        break;
                    }
                }
            }

            shuffleOrder[0] = 1;
        }
    }
    
    /**
     * Returns the name's position in PANEL_NAMES, or PANEL_NAMES.length (4) when unknown, which
     * lands in the default branches of handlePanelKey.
     */
    private static int indexOfPanel(String panelStr) {
        
        int index;        
        
        for (index = 0; index < PANEL_NAMES.length; index++) {

            if (PANEL_NAMES[index].equals(panelStr)) { break; }
        }
        
        return index;
    }
    
    /**
     * Key handler for panel events: type 0 press, 1 release, 2 repeat, 3 to 5 touch. Press updates
     * button visuals and panel input; release and repeat perform actions, and codes the panel does
     * not take go through the AppState.keyMap bindings, with 0x10000 added for repeats.
     */
    private void handlePanelKey(RootScreen source, ColorBuffer action) {

        // set when the key was fully dealt with and no key binding should run
        boolean handled = false;
        int keyCode = action.getKey();
        int panelIndex = indexOfPanel(source.getName());        
        
        switch (action.getType()) {
                            
            case 0: {
            
                // seekPanel is true when -203 or -204 would reach another menu panel; the List
                // panel then leaves those keys to panel switching instead of list movement.
                boolean seekPanel = keyCode == -203 && findNextPanel(AppState.panelIndex + 1, true, false) != AppState.panelIndex
                                || keyCode == -204 && findNextPanel(AppState.panelIndex - 1, false, false) != AppState.panelIndex;
            
                switch (panelIndex) {                
                    
                    case 0:
                    // A press on the main panel only shows the stop or play/pause button as
                    // pressed; the action waits for the release.
                    if (keyCode == -8) {

                        setButton(stopButton, -1, true);
                        break;
                    }
                    if (keyCode == -205) {

                        setButton(playPauseButton, -1, true);
                    }
                    break;
                    
                    case 1:
                    // List navigation keys go straight to the list and skip the bindings.
                    if ( playListView != null &&
                            ((keyCode == -8 || keyCode == -201 || keyCode == -202 || keyCode == -205)
                            || (keyCode == -203 || keyCode == -204) && !seekPanel)) {
                        
                        playListView.handleKey(keyCode);
                        return;
                    }
                    break;
                    
                    case 2:
                    if (keyCode == -205) {

                        setButton(playPauseButton, -1, true);
                        break;
                    }
                    // Only -8, -201 and -202 reach the lyrics view on press.
                    if (keyCode != -8 && keyCode != -201 && keyCode != -202 || lyricView == null) {
                        break;
                    }
                    lyricView.handleKey(keyCode);
                    return;
                    
                    case 3:
                    // While the panel's audio component is the equalizer view, keys belong to it.
                    if (currentPanel != null && equalizerView != null && equalizerView == currentPanel.getAudioComponent()) { 
                        keyHandled = true;
                        return;
                    }
                    break;
                    
                    default:
                    break;
                }
                    
                if (!seekPanel) {
                    
                    // Keys bound to play, stop, next and previous show their button pressed; 65513
                    // to 65515 act as fixed alternatives, and 65332 and 65333 as next and previous
                    // only on the main panel.
                    if ((keyCode &= 0xFFFF) != AppState.keyMap[0] && keyCode != 65513) {
                    
                        if (keyCode == AppState.keyMap[1]) {            

                            setButton(stopButton, -1, true);
                            
                        } else if (keyCode != AppState.keyMap[2] && keyCode != 65514 && (keyCode != 65332 || panelIndex != 0)) {
                            
                            if (keyCode == AppState.keyMap[3] || keyCode == 65515 || keyCode == 65333 && panelIndex == 0) {

                                setButton(prevButton, 0, true);
                            }
                            
                        } else {
                            
                            setButton(nextButton, 0, true);
                        }

                    } else {
                        
                        setButton(playPauseButton, -1, true);
                    }
                }
                // A press never runs a binding, and it starts a fresh gesture.
                handled = true;
                keyHandled = false;
                break;
            }
                    
            case 1:
                
                // On release, a side key not used earlier switches to the neighbouring menu panel;
                // if that succeeds nothing else runs.
                if (!keyHandled && currentPanel != null && currentPanel.isMenuMode() 
                        && (keyCode == -203 && showPanelIndex(AppState.panelIndex - 1, false) 
                                || keyCode == -204 && showPanelIndex(AppState.panelIndex + 1, false))) {
                    return;
                }
                
                switch (panelIndex) {                
                    
                    case 0:
                    if (keyCode == -205) {
                        
                        setButton(playPauseButton, -1, false);
                        // Release acts only when the press and repeats did not, so holding the key
                        // to stop does not also toggle play.
                        if (!keyHandled) togglePlay();
                        
                    } else if (keyCode == -201) {
                        
                        if (!keyHandled) { setVolume(AppState.volume + AppState.volumeStep); }
                    
                    } else if (keyCode == -202) {
                        
                        if (!keyHandled) { setVolume(AppState.volume - AppState.volumeStep); }         
                        
                    } else if (keyCode == -8) {
                    
                        setButton(stopButton, -1, false);
                        if (!keyHandled) stopOrSleep();
                    }
                    break;
                    
                    case 1:
                    if (currentPanel != null && playListView != null) {
                        
                        // The centre key selects the focused list entry.
                        if (keyCode == -205) {
                            
                            playListView.handleSelect(keyCode);
                            return;
                        }
                        // 51, 57 and 35 are the characters '3', '9' and '#' named in the List
                        // panel hint: previous page, next page, search.
                        if (keyCode == 51) {
                        
                            playListView.previousPage();
                            return;
                        }
                        if (keyCode == 57) {
                        
                            playListView.nextPage();
                            return;
                        }
                        if (keyCode == 35) {
                            
                            playListView.startSearch();
                            return;
                        }
                    }
                    break;
                    
                    case 2:
                    if (keyCode == -205) {
                        
                        setButton(playPauseButton, -1, false);
                        togglePlay();
                        
                    } else if (currentPanel != null && lyricView != null && keyCode == 57) {
                        
                        // Key '9' toggles automatic lyrics search and download, as the Lyric panel
                        // hint says.
                        lyricView.toggleLyricsSearch();
                        return;
                    }
                    break;
                    
                    case 3:
                    if (currentPanel != null && equalizerView != null) {
                        
                        // The centre key sends the equalizer the presets[80] command.
                        if (keyCode == -205) {
                            equalizerView.handleEvent(new ColorBuffer(Menus.presets[80]));
                            equalizerView.refresh();
                            
                        } else if (currentPanel.getAudioComponent() == equalizerView) {
                            keyHandled = true;
                            return;
                        }                        
                    } 
                    break;
                    
                    default:
                    break;
                }
                
                // Side keys change the track on release unless a held side key already seeked.
                if (keyCode == -204 && nextButton != null) {

                    setButton(nextButton, 0, false);
                    if (!keyHandled) { playNext(); }

                } else if (keyCode == -203 && prevButton != null) {

                    setButton(prevButton, 0, false);
                    if (!keyHandled) playPrevious();
                }
                
                if (!keyHandled) { 
                    
                    // -36 and -37 change the volume on release unless the gesture already acted.
                    if (keyCode == -36) {
                
                        setVolume(AppState.volume + AppState.volumeStep);
                        keyHandled = true;
                    
                    } else if (keyCode == -37) {
                    
                        setVolume(AppState.volume - AppState.volumeStep);
                        keyHandled = true; 
                    }
                }    
                
                // Releases the pressed look of the bound button.
                if ((keyCode &= 0xFFFF) != AppState.keyMap[0] && keyCode != 65513) {
                    
                    if (keyCode == AppState.keyMap[1]) {            

                        setButton(stopButton, -1, false);
                        
                    } else if (keyCode != AppState.keyMap[2] && keyCode != 65514) {
                        
                        if (keyCode == AppState.keyMap[3] || keyCode == 65515) {

                            setButton(prevButton, 0, false);
                        }
                        
                    } else {
                        
                        setButton(nextButton, 0, false);
                    }

                } else {
                    
                    setButton(playPauseButton, -1, false);
                }

                // A seek collected while a key was held is applied on release.
                if (seekPending && player != null && player.getState() == Player.STARTED) { setMediaTime(mediaTime); }

                // keyRepeatHandled is reset for the next gesture; a release whose press or repeat
                // acted skips the bindings.
                keyRepeatHandled = false;
                
                if (keyHandled) { handled = true; }
                break;
                
            case 2:
                
                switch (panelIndex) {                
                 
                    case 0:
                    
                    // Holding the centre key stops, or fades out, once per hold.
                    if (keyCode == -205) { 
                                                
                        if (!keyHandled) { 
                            
                            stopOrSleep(); 
                            keyHandled = true;  
                        }                         
                        break;
                    }
                    if (keyCode == -201) {
                
                        setVolume(AppState.volume + AppState.volumeStep);
                        keyHandled = true;
                        break;
                    }
                    if (keyCode == -202) { 
                     
                        setVolume(AppState.volume - AppState.volumeStep);
                        keyHandled = true;                         
                        break;
                    }
                    // Once this hold acted without seeking, the side keys do not start seeking.
                    if (!seekPending && keyHandled) {
                        break;
                    }
                    // Held side keys seek one step per repeat event and show frame 1 from the
                    // first repeat; seekPending keeps the target shown until the release applies
                    // it.
                    if (keyCode == -204) {

                        if (!keyRepeatHandled) { setButton(nextButton, 1, true); keyRepeatHandled = true;  }
                        seekPending = true;
                        keyHandled = true;
                        stepSeek(true);
                        return;
                    }
                    if (keyCode == -203) {

                        if (!keyRepeatHandled) { setButton(prevButton, 1, true); keyRepeatHandled = true; }
                        seekPending = true;
                        keyHandled = true;
                        stepSeek(false);
                        return;
                    }
                    break;
                    
                    case 1:
                    // Held navigation keys repeat in the list.
                    if ( playListView != null && (keyCode == -203 || keyCode == -204 || keyCode == -201 || keyCode == -202)) {
                        
                        playListView.repeatKey(keyCode);
                        keyHandled = true;
                        return;
                    }
                    break;
                    
                    case 3:
                    if (currentPanel != null && equalizerView != null 
                            && currentPanel.getAudioComponent() == equalizerView) { 
                        keyHandled = true;
                        return;
                    }                    
                    break;
                    
                    default:
                    break;
                }
                
                // A held -36 or -37 skips tracks and a held -23 stops, once per hold.
                if (!keyHandled) {
                    
                    if (keyCode == -36) {

                        setButton(prevButton, 0, false);
                        playPrevious();
                        keyHandled = true;

                    } else if (keyCode == -37) {

                        setButton(nextButton, 0, false);
                        playNext();
                        keyHandled = true;

                    } else if (keyCode == -23) {
                        
                        stopOrSleep();
                        keyHandled = true;
                    }
                }
                
                // Held keys bound to next or previous show frame 1 once; that counts as handled,
                // so the repeat binding is skipped on that first repeat and runs from the second.
                if (!keyRepeatHandled) {
                
                    if (keyCode != AppState.keyMap[2] && keyCode != 65514) {
                        
                        if (keyCode == AppState.keyMap[3] || keyCode == 65515) {

                            setButton(prevButton, 1, true);
                            keyRepeatHandled = true;
                            handled = true;
                        }

                    } else {

                        setButton(nextButton, 1, true);
                        keyRepeatHandled = true;
                        handled = true;
                    }
                }

                keyCode &= 0xFFFF;
                
                // A hold that already acted without seeking stops here.
                if (keyHandled && !seekPending && !keyRepeatHandled) {
                    
                    handled = true;
                    break;
                }
                
                // repeated keys are matched against the bindings with the repeat flag set
                keyCode |= 0x10000;
                break;
                
            case 3:
            case 4:
            case 5:
                handleTouch(action);
                return;
                
            default:
                break;
        }
       
        if (!handled) {
            
            // keyHandled is set before the bindings and cleared again in the final else, so it
            // ends true only when a binding matched.
            keyHandled = true;
            
            if (keyCode == AppState.keyMap[0] || keyCode == 65513) {
                
                togglePlay();
                
            } else if (keyCode == AppState.keyMap[1]) {
                
                stopOrSleep();
                
            } else if (keyCode == AppState.keyMap[2] || keyCode == 65514)  {
                
                playNext();
                
            } else if (keyCode == AppState.keyMap[3] || keyCode == 65515) {
                
                playPrevious();
             
            } else if (keyCode == (AppState.keyMap[2] | 0x10000) || keyCode == 131050) {

                seekPending = true;
                stepSeek(true);
                
            } else if (keyCode == (AppState.keyMap[3] | 0x10000) || keyCode == 131051) {

                seekPending = true;
                stepSeek(false);
                
            } else if (keyCode == AppState.keyMap[4]) { 

                // The mode key picks the item for (mode + 1) % 4 through the menu path, so the
                // check moves as well.
                onCommand(new ColorBuffer(Menus.presets[2].getSubMenu().getItem((AppState.playMode + 1) % 4)));
                
            } else if (keyCode == AppState.keyMap[5]) { 
                
                onCommand(new ColorBuffer(Menus.presets[33]));

            } else if (keyCode == AppState.keyMap[6]) {

                onCommand(new ColorBuffer(Menus.presets[34]));

            } else if (keyCode == AppState.keyMap[7]) {
                
                // Toggles that open a screen leave the hold flag clear.
                toggleSleepTimer();
                keyRepeatHandled = false;
                
            } else if (keyCode == AppState.keyMap[8]) {
                
                onCommand(new ColorBuffer(Menus.presets[36]));
                keyRepeatHandled = false;
            
            } else if (keyCode == AppState.keyMap[9]) {
                
                // Keys 9 to 12 open the Main, playlist root, Lyric and Equalizer panels.
                switchPanelByName(PANEL_NAMES[0]);
               
            } else if (keyCode == AppState.keyMap[10]) {
                
                onCommand(new ColorBuffer(Menus.presets[12]));

            } else if (keyCode == AppState.keyMap[11]) {

                switchPanelByName(PANEL_NAMES[2]);
                
            } else if (keyCode == AppState.keyMap[12]) {
                
                // The Equalizer panel key works only while equalizerSupported.
                if (equalizerSupported)  switchPanelByName(PANEL_NAMES[3]);
                
            } else if (keyCode == AppState.keyMap[13]) {
                
                setVolume(AppState.volume + AppState.volumeStep);
                // Codes of 256 and up, including every repeat-flagged code, mark the hold so later
                // repeats do not act again.
                if ((keyCode >> 8) != 0) keyRepeatHandled = true;
                
            } else if (keyCode == AppState.keyMap[14]) {
                
                setVolume(AppState.volume - AppState.volumeStep);
                if ((keyCode >> 8) != 0) keyRepeatHandled = true;
                
            } else if (keyCode == AppState.keyMap[15]) {
                
                AppState.showRemaining = !AppState.showRemaining;
                Menus.presets[35].setChecked(AppState.showRemaining);

            } else if (keyCode == AppState.keyMap[16]) {
                
                AppState.backlightOn = !AppState.backlightOn;
                Menus.presets[37].setChecked(AppState.backlightOn);
                // The flag is flipped here and the menu handler then applies it from the checkbox.
                onCommand(new ColorBuffer(Menus.presets[37]));
                
            } else if (keyCode == AppState.keyMap[17]) { 
                
                onCommand(new ColorBuffer(Menus.presets[39]));
                
            } else if (keyCode == AppState.keyMap[18]) { 
                
                applyMute(!muted);
                
            } else if (keyCode == AppState.keyMap[19]) { 
                
                this.openPanelUrl("recomment:///");
                
            } else {
                      
                keyHandled = false;
            }
            
            // A repeat code without its own binding still changes volume when its base key is
            // bound to volume up or down; the mask removes the 0x10000 flag.
            if (!keyHandled && (keyCode >> 8) != 0) {
                
                int baseKey;
                if ((baseKey = keyCode & 0xFFFF) == AppState.keyMap[13]) {
                                
                    setVolume(AppState.volume + AppState.volumeStep);
                    
                    keyRepeatHandled = true;
                    keyHandled = true;
                    return;
                }
                
                if (baseKey == AppState.keyMap[14]) {
                                
                    setVolume(AppState.volume - AppState.volumeStep);
                    
                    keyRepeatHandled = true;
                    keyHandled = true;
                }
            }
        }
    }
        
    /**
     * Touch input for the widget in action.getOwner(), which must be a Widget. Type 3 is touch
     * down, 4 is release and 5 is drag. Coordinates from getData() are checked against 0..width
     * and 0..height of the owner.
     */
    public final void handleTouch(ColorBuffer action) {

        keyRepeatHandled = false;
        keyHandled = false;
        
        // The owner is cast to Widget; touch events come from widgets.
        Widget owner = (Widget)action.getOwner();

        switch (action.getType()) {

            case 3:
            
            // The down position is kept for swipe detection on release.
            touchStart = action.getData();
            
            if (owner instanceof ButtonWidget) {
                
                ButtonWidget button = (ButtonWidget)owner;
                
                // A touched button only shows pressed; the tap acts on release.
                button.setPressed(true);
                button.refresh();
                return;
            }
            
            if (owner instanceof SlideWidget) {
            
                touchStart = null;
                
                // Touching the gauge starts a pending seek at its progress in seconds: 75 gives
                // positionMs 75000 and mediaTime 75,000,000 microseconds.
                if (owner == progressGauge) {
                    
                    seekPending = true;
                    AppState.positionMs = progressGauge.getProgress() * 1000;
                    mediaTime = (long)AppState.positionMs * 1000;
                    touchStart = null;
                    return;
                }
                
                if (owner == volumeBar) {
                    
                    // The volume bar sets the volume from its own progress.
                    setVolume(volumeBar.getProgress());
                    return;
                }
            }
            
            break;

            case 4: {
                
                int[] currentTouch = action.getData();
                
                if (owner == progressGauge) {
                    
                    // Releasing the gauge applies the pending seek only while playing; otherwise
                    // it waits for the next start.
                    if (seekPending && player != null && player.getState() == Player.STARTED) { setMediaTime(mediaTime); }
                
                } else {
                
                    boolean swiped = false;
                    
                    if (touchStart != null) {
                        
                        int dx = currentTouch[0] - touchStart[0];

                        // A swipe needs more than 40 pixels across and a mostly level path: the
                        // integer quotient dy / dx is 0 only when |dy| < |dx|, so dx = -60, dy =
                        // 25 counts. Right swipes go to the previous menu panel, left swipes to
                        // the next.
                        if (dx != 0 && Math.abs((currentTouch[1] - touchStart[1]) / dx) <= 0 && Math.abs(dx) > 40) {
                            
                            if (dx > 0) {
                            
                                swiped = showPanelIndex(AppState.panelIndex - 1, false);
                                
                            } else {
                                
                                swiped = showPanelIndex(AppState.panelIndex + 1, false);
                            }
                        }
                    }
                    
                    if (!swiped) {
                        
                        // Coordinates are relative to the owner; a release inside it counts as a
                        // tap.
                        if (currentTouch[0] >= 0 && currentTouch[0] <= owner.getWidth()
                                && currentTouch[1] >= 0 && currentTouch[1] <= owner.getHeight()) {

                            // Panel-switch widgets replay a side-key release on the current panel,
                            // and a widget named like a panel switches to it.
                            if ("NextPanel".equals(owner.getName())) {
                                
                                handlePanelKey(currentPanel, new ColorBuffer(currentPanel, -204, 1));
                                
                            } else if ("PrevPanel".equals(owner.getName())) {
                                
                                handlePanelKey(currentPanel, new ColorBuffer(currentPanel, -203, 1));
                                
                            } else if (!switchPanelByName(owner.getName())) {

                                boolean handled = true;

                                if (owner instanceof ButtonWidget) {

                                    ButtonWidget button = (ButtonWidget)owner;
                                    button.setPressed(false);
                                    button.refresh();

                                    // Each transport button runs its action; other buttons fall
                                    // through as unhandled.
                                    if (owner == playPauseButton) { togglePlay(); }
                                    else if (owner == stopButton) {
                                        
                                        stopOrSleep();
                                                                
                                    } else if (owner == nextButton) {

                                        playNext();

                                    } else if (owner == prevButton) {

                                        playPrevious();       

                                    } else {
                                        handled = false;
                                    }
                                    
                                    touchStart = null;

                                } else if (owner instanceof FrameItem) {

                                    if (owner == alarmIcon) {
                                        
                                        // Tapping the alarm icon flips the alarm flag and its
                                        // frame.
                                        AppState.alarmOn = !AppState.alarmOn;
                                       
                                        alarmIcon.setFrameIndex(AppState.alarmOn ? 1 : 0);
                                        alarmIcon.refresh();

                                    } else if (owner == playIcon) { 

                                        // Tapping the play icon cycles the mode, 3 wrapping to 0.
                                        setPlayMode(AppState.playMode + 1);

                                    } else if (owner == lightIcon) {

                                        AppState.backlightOn = !AppState.backlightOn;
                                        Menus.presets[37].setChecked(AppState.backlightOn);
                                        onCommand(new ColorBuffer(Menus.presets[37]));

                                    } else if (owner == sleepIcon) {

                                        onCommand(new ColorBuffer(Menus.presets[38]));

                                    } else if (owner == volumeIcon) {

                                        applyMute(!muted);

                                    } else { handled = false; }                    

                                } else if (owner instanceof TextWidget) {

                                    if (owner == lapseLabel) {

                                        // Tapping the time label switches between elapsed and
                                        // remaining time.
                                        AppState.showRemaining = !AppState.showRemaining;
                                        Menus.presets[35].setChecked(AppState.showRemaining);

                                    } else { handled = false; }

                                } else if (owner instanceof AnalyzerWidget) {
                                
                                    if (owner == analyzerView) {
                                    
                                        // Tapping the analyzer switches it on or off and keeps the
                                        // menu check in step.
                                        AppState.analyzerOff = !AppState.analyzerOff;
                                        Menus.presets[98].setChecked(AppState.analyzerOff);
                                        analyzerView.setActive(!AppState.analyzerOff);
                                        analyzerView.refresh();
                                    
                                    } else { handled = false; }
                                }

                                // Taps not handled here go to the skin as Event_ScreenTouched.
                                if (!handled && currentPanel != null) {
                                    
                                    currentPanel.loadStates("Event_ScreenTouched");
                                }
                            }

                        } else if (playListView != null) {
                                                
                            // A release outside the owner lets the playlist react.
                            playListView.onTouchOutside();                    
                        }
                    }
                }
                
                touchStart = null;
                return;
            }
        
            case 5: {
            
                int[] currentTouch = action.getData();
                
                // Dragging on the volume bar sets the volume continuously.
                if (owner == volumeBar) {
                        
                    setVolume(volumeBar.getProgress());
                    return;
                }
                
                if (owner == progressGauge) {
                    
                    // Dragging the gauge moves the pending seek target, and the time label shows
                    // it on the next refresh.
                    seekPending = true;
                    AppState.positionMs = progressGauge.getProgress() * 1000;
                    mediaTime = (long)AppState.positionMs * 1000;

                    if (lapseLabel != null) {
                                        
                        lapseLabel.refresh();
                        return;
                    }
                    break;
                }
                
                ButtonWidget button;
                // Dragging off a pressed button releases it, so lifting the finger outside is not
                // a tap.
                if ((currentTouch[0] < 0 || currentTouch[0] > owner.getWidth()
                             || currentTouch[1] < 0 || currentTouch[1] > owner.getHeight())
                        && owner instanceof ButtonWidget && (button = (ButtonWidget)owner).isPressed()) { 

                    button.setPressed(false);             
                    button.refresh();
                }
                break;
            }
            
            default:
            break;
        }
    }    
    
    /**
     * When off, asks for minutes in a numeric box of up to 3 digits prefilled with the last value,
     * and commandAction starts the timer; when on, switches it off at once.
     */
    private void toggleSleepTimer() {
        
        if (!sleepTimerActive) {
                
            Displayable sleepForm = new TextBox(Strings.items[100] + '(' + Strings.items[120] + ')', String.valueOf(AppState.sleepSeconds / 60), 3, TextField.NUMERIC);

            sleepForm.addCommand(new Command(Strings.items[1], Command.OK, 0));

            Command c2 = new Command(Strings.items[3], Command.CANCEL, 1);
            sleepForm.addCommand(c2);
            sleepForm.setCommandListener(this);
            App.getDisplay().show(sleepForm);

        } else {

            sleepTimerActive = false;

            if (sleepIcon != null) {

                sleepIcon.setFrameIndex(0);
                sleepIcon.refresh();
            }
            Menus.presets[38].setChecked(false);
            showHint(Strings.items[129] + 
                            Strings.items[127]); 
        }
    }     
    
    /**
     * Handles the sleep box and the search forms, then closes the current screen for OK and Cancel
     * alike.
     */
    public final void commandAction(Command c,
            Displayable d) {
        
        if (d instanceof TextBox) { 
            
            if (c.getCommandType() == Command.OK) {
                
                try {
                
                    // Minutes are stored as seconds and the clock starts now; an empty or
                    // non-numeric entry throws and leaves the timer off.
                    AppState.sleepSeconds = Integer.parseInt(((TextBox)d).getString()) * 60;
                    
                    sleepStartMillis = System.currentTimeMillis();
                    sleepTimerActive = true;
                    
                    if (sleepIcon != null) {

                        sleepIcon.setFrameIndex(1);
                    }
                    showHint(Strings.items[129] + 
                            Strings.items[126]);
                    
                } catch (Exception e) { }
            }
            
            // The menu check follows the timer state, so a cancelled or invalid entry leaves it
            // unchecked.
            Menus.presets[38].setChecked(sleepTimerActive);
            
        } else if (d instanceof Form && c.getCommandType() == Command.OK) {
            
            Form editForm = (Form)d;

            RecordItem item = this.currentPlaylistItem;
            
            if (item != null) {
                
                String title = ((TextField)editForm.get(0)).getString(),
                        artist = ((TextField)editForm.get(1)).getString();
                // A probe item carries the path, file name and album, with the edited title and
                // artist added below.
                RecordItem searchSong = new RecordItem();
            
                searchSong.fields[0] = item.fields[0];
                searchSong.fields[1] = item.fields[1];
                searchSong.fields[4] = item.fields[4];

                // The two form kinds are told apart by the title object set in showEditForm,
                // compared by reference.
                if (editForm.getTitle() == Strings.items[36]) {

                    if (title != null && (title = title.trim()).length() > 0) {

                        searchSong.fields[2] = title;
                        searchSong.fields[3] = (artist != null) ? artist.trim() : "";

                        LyricsScreen lyricsView;
                        // With a lyrics view present, it reloads there; otherwise any running
                        // lyrics search is interrupted and a new one started under lock.
                        if ((lyricsView = this.lyricView) != null) {

                            lyricsView.reset();
                            lyricsView.startLoad(searchSong, true, true);

                        } else {

                            synchronized (lock) {

                                boolean isDownloading = false;

                                if (LyricsScreen.LyricsLoader != null) {

                                    // Whether the old search had status 2 is passed to its
                                    // replacement.
                                    isDownloading = LyricsScreen.LyricsLoader.status > 1 && LyricsScreen.LyricsLoader.status < 3;
                                    LyricsScreen.LyricsLoader.interrupt();
                                    LyricsScreen.LyricsLoader = null;
                                }

                                LyricsScreen.LyricsLoader = new LyricSearchThread(searchSong, isDownloading, true);
                                LyricsScreen.LyricsLoader.busy = true;
                                LyricsScreen.LyricsLoader.start();
                            }
                        }
                    }

                } else if (editForm.getTitle() == Strings.items[37]) {

                    searchSong.fields[2] = title == null ? "" : title.trim();
                    searchSong.fields[3] = (artist != null) ? artist.trim() : "";

                    // A cover search needs a title or an artist; the old cover is cleared and
                    // downloads are switched on.
                    if (searchSong.fields[3].length() > 0 || searchSong.fields[2].length() > 0) {

                        clearCover(item);

                        String oldArtist = item.fields[3];

                        int flags = 32768;

                        // flags becomes 32769 instead of 32768 when the artist differs from the
                        // stored one, ignoring case.
                        if (oldArtist == null || !searchSong.fields[3].toLowerCase().equals(oldArtist.trim().toLowerCase())) { flags = 32769; }

                        AppState.downloadCovers = true;

                        loadCover(searchSong, flags, true);
                    }
                }
            }
        }
        
        App.getDisplay().closeCurrent();
    } 
    
    /**
     * Player event callback, also called by closePlayer with a null player. On end or close the
     * controls go idle, a playback rename is undone and the next item starts; start, stop, volume
     * and device events update display and state.
     */
    public final void playerUpdate(Player p, String event, Object eventData) {
        
        // The list index is read first; the playlist row for it gets the new state.
        int oldSong = -1;
        
        if (currentSong != null) {
        
            oldSong = currentSong.getIndex();
        }

        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)) {

            // Undoes a rename made for playback once the player has let go of the file; when the
            // result matches the old name the temporary record is deleted, otherwise the pair is
            // appended to Rename.dat.
            if (PlayerListener.CLOSED.equals(event) && pendingDbRename != null) {
                
                String oldName = pendingDbRename[0];
                
                pendingDbRename = new LyricsSaver().renameFile(pendingDbRename[1], pendingDbRename[0]);
                
                if (oldName.equals(pendingDbRename[1])) {
                    
                    pendingDbRename = null;
                    
                    LyricsSaver.delete(AppState.rootPath + "data/" + "_TTPOD_TEMP_OUTPUT");
                    
                } else {
                    
                    LyricsSaver.writeFile(AppState.rootPath + "data/" + "Rename.dat", pendingDbRename[1] + '|' + oldName + "\r\n", true);
                }
            }
            if (stopButton != null) {
                stopButton.setEnabled(false);
                stopButton.refresh();
            }

            if (playPauseButton != null) {
                playPauseButton.setImageIndex(0);
                playPauseButton.setEnabled(true);
                playPauseButton.refresh();
            }
        
            if (progressGauge != null) { progressGauge.setProgress(0); progressGauge.refresh(); }
            if (lapseLabel != null) { 
             
                // After an end or close, the remaining-time display shows the full duration.
                if (AppState.showRemaining && currentPlaylistItem != null) {

                    lapseLabel.setText(TextWrapper.formatTime(currentPlaylistItem.duration)); 
                
                } else {

                    lapseLabel.setText(TextWrapper.formatTime(0)); 
                }
                
                lapseLabel.refresh();
            } 

            if (playListView != null) {
                
                // The row that was playing is marked idle.
                playListView.setPlayState(oldSong, 0);
            }
            
            // playingState 0 keeps resumeAfterDevice from restarting.
            AppState.playingState = 0;

            if (PlayerListener.END_OF_MEDIA.equals(event)) {

                // Mode 2 restarts the same item from 0 without reopening it; other modes go to the
                // next item.
                if (AppState.playMode == 2) {

                    try { setMediaTime(0L); p.start(); } catch (Exception e2) { }

                } else { playNext(); }                    

            } else if (currentSong != null && currentSong.getNextIndex() >= 0 && currentSong.getNextIndex() < currentSong.size()) {
                
                // A queued index within range, set by playNext, playPrevious, playSongIndex or the
                // alarm, is used here: the list moves to it, the queue is cleared and the item is
                // opened.
                currentSong.setIndex(currentSong.getNextIndex());
                currentSong.setNextIndex(-1);
                playCurrent();
            }
        }
        
        if (PlayerListener.STARTED.equals(event)) {
            
            // Re-anchors the clock at the current position: mediaTime 30,000,000 microseconds sets
            // playStartMillis 30,000 ms before now.
            playStartMillis = System.currentTimeMillis() - (mediaTime / 1000);

            if (playPauseButton != null) {
                playPauseButton.setImageIndex(1);
                playPauseButton.refresh();
            }
            
            if (stopButton != null) {
                stopButton.setEnabled(true);
                stopButton.refresh();
            }
            
            if (playListView != null) { playListView.setPlayState(oldSong, Player.STARTED); }
            // playingState 1 marks playback for resumeAfterDevice.
            AppState.playingState = 1;
            
            // presets[15] shows items[22] while started and items[21] when stopped, with the bound
            // key name.
            Menus.presets[15].setText(Strings.items[22] + ' ' + 
                    KeyNames.getKeyName(AppState.keyMap[0], false));
            
        } else if (PlayerListener.STOPPED.equals(event)) {
            
            if (playPauseButton != null) {
                
                playPauseButton.setImageIndex(0);
                playPauseButton.refresh();
            }
            
            if (playListView != null) { playListView.setPlayState(oldSong, Player.PREFETCHED); }
            
            Menus.presets[15].setText(Strings.items[21] + ' ' +
                    KeyNames.getKeyName(AppState.keyMap[0], false));

            AppState.playingState = 0;
            
        } else if (PlayerListener.VOLUME_CHANGED.equals(event)) {  

            // Volume widgets follow the control only while unmuted and a panel is shown.
            if (volumeControl != null && !volumeControl.isMuted() && currentPanel != null) {
                
                int level = AppState.volume;

                if (volumeBar != null) {
                    
                    volumeBar.setProgress(level);
                    volumeBar.refresh();
                }
                if (volumeIcon != null) {
                        
                    if (level != 0) level = (level * (volumeIcon.getFrameCount() - 1) / 100) + 1;
                    volumeIcon.setFrameIndex(level); 
                    volumeIcon.refresh();
                }
            }
        } else if (PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
        
            // Marks the device as lost for the types that resume on a thread.
            this.deviceState = 1;
            
        } else if (PlayerListener.DEVICE_AVAILABLE.equals(event)) {
            
            // Other device types resume at once; types 3 and 7 resume on a PlayerThread, and only
            // after an unavailable event.
            if (App.getDeviceType() != 3 && App.getDeviceType() != 7) {            
                
                resumeAfterDevice();
                
            } else if (this.deviceState != 0) {

                deviceState = 0;
                PlayerThread thread = new PlayerThread(this);
                thread.start();
            }            
        }
    }
    
    /**
     * Restarts playback after the audio device returns, only when it was playing. Type 7 starts
     * first and then applies a pending seek; other types wait 500 ms, prefetch, seek to mediaTime
     * and start, from volume 0 when fading. Errors are ignored.
     */
    private synchronized void resumeAfterDevice() {
        
        try {

            if (AppState.playingState != 1) { return; }

            if (App.getDeviceType() == 7) {

                this.player.start();

                if (seekPending) { 
                    
                    setMediaTime(mediaTime); 
                    seekPending = false; 
                }

                if (AppState.fadeVolume) { 
                    
                    fadeDirection = 1; 
                    applyFade(); 
                }

                return;
            }

            Thread.sleep(500);

            player.prefetch();
            setMediaTime(mediaTime);

            if (AppState.fadeVolume) {

                if (volumeControl != null) { volumeControl.setLevel(0); }

                fadeDirection = 1;
                applyFade();
            }

            player.start();

        } catch (Exception e) { }
        
    }
    
    /**
     * Changes a button's picture and pressed look and refreshes it; null or disabled buttons are
     * left alone, and a negative frame keeps the picture.
     */
    private static void setButton(ButtonWidget button, int frame, boolean pressed) {
        
        if (button != null && button.isEnabled()) {
            
            if (frame >= 0) { button.setImageIndex(frame); }
            button.setPressed(pressed);
            button.refresh();
        }
    }
    
    /**
     * Started: saves the position and pauses, through a fade-out when fading is on. Prefetched:
     * resumes at mediaTime. No player: opens the current item.
     */
    private void togglePlay() {
    
        if (player != null) {
            
            synchronized(lock) {
        
                if (player.getState() == Player.STARTED) {
                    
                    // The position is kept so a resume can seek back to it.
                    mediaTime =  getMediaTime();                    
                    
                    if (AppState.fadeVolume) {
                        
                        // The run loop pauses once the fade-out reaches 0.
                        fadeDirection = -1;
                        
                        applyFade();
                        
                    } else {
                        
                        pausePlayback();                        
                    }
                    
                } else if (player.getState() == Player.PREFETCHED) {
                    
                    try { 
                        
                        // Device type 7 starts before seeking, the others seek before starting;
                        // the fade-in is set up before the start.
                        if (App.getDeviceType() == 7) {
                        
                            player.start();
                            if (seekPending) { 
                                
                                setMediaTime(mediaTime); 
                                seekPending = false; 
                            }
                            
                            if (AppState.fadeVolume) { fadeDirection = 1; applyFade(); }
                            
                        } else {
                            
                            player.prefetch();
                            setMediaTime(mediaTime);
                            
                            if (AppState.fadeVolume) {
                                
                                fadeDirection = 1;
                                applyFade();
                            }
                            
                            player.start();
                        }
                        
                        if (currentPanel != null) {
                       
                            currentPanel.loadStates("Event_Play");
                        }
                        
                    } catch (Exception e) { Logger.log(e.getMessage(), false); }
                }
            }
            
        } else {

            playCurrent();
        }
    }
    
    /**
     * Stops a started player and keeps its position; the skin gets Event_Pause whenever a player
     * exists.
     */
    private void pausePlayback() {
    
        if (player != null) {
            
            synchronized(lock) {
        
                if (player.getState() == Player.STARTED) {
                    
                    mediaTime = getMediaTime();
                    try { 
                        
                        player.stop(); 
                    
                    } catch (Exception e) { Logger.log(e.getMessage(), false); }
                }
            }
            
            if (currentPanel != null) {
                
                currentPanel.loadStates("Event_Pause");
            }
        }
    }
    
    /**
     * Opens and starts the list's current item, replacing any player. Holds lock throughout,
     * including tag reading and the file open. Without a current item only the player is closed.
     */
    public final void playCurrent() {

        synchronized(lock) {
            
            if (currentSong != null) {
                
                currentPlaylistItem = currentSong.getCurrentItem();
                
                int currentIndex;

                // If the list's current index, picked in the playlist for example, is not at the
                // shuffle cursor, it is swapped to slot 1 and the cursor reset, so the rest of the
                // round follows it.
                if (AppState.playMode == 3 
                        && AppState.randomMode == 0 
                        && shuffleOrder != null
                        && (currentIndex = currentSong.getIndex()) != shuffleOrder[shuffleOrder[0]]) {

                    for (int i = 1; i < shuffleOrder.length; i++) {

                        if (shuffleOrder[i] == currentIndex) { 

                            int temp = shuffleOrder[1];
                            shuffleOrder[1] = shuffleOrder[i];
                            shuffleOrder[i] = temp;
                            break;
                        }
                    }

                    shuffleOrder[0] = 1;
                }
            } 
            
            // Any open player is released before the next one is created; errors are ignored.
            if (player != null && 
                        player.getState() != Player.UNREALIZED && 
                        player.getState() != Player.CLOSED) {

                try {
              
                    player.deallocate();
                    player.close();
                    
                } catch (Exception e2) { }                
            }
            
            // The field is cleared before the open, so a failed open leaves no player.
            player = null;

            // An empty list has no item to open.
            if (currentPlaylistItem == null) return;

            // Tags are read once per item: on success, changed fields are copied and checked is
            // set, while picture, cover, bit rate, sample rate and index come from the probe in
            // any case. The title is copied only when not blank, the others whenever present and
            // different.
            if (!currentPlaylistItem.checked && AppState.readTags) {

                RecordItem song = currentPlaylistItem;

                RecordItem searchSong = new RecordItem();
                searchSong.fields[0] = song.fields[0];

                boolean flag = false;

                if (TagReader.readFileTags(searchSong, AppState.tagEncoding, AppState.downloadCovers && AppState.readTagCovers)) {

                    if (searchSong.fields[2] != null && 
                            searchSong.fields[2].trim().length() > 0 && 
                            !searchSong.fields[2].equals(song.fields[2])) { 

                        song.fields[2] = searchSong.fields[2];
                        flag = true;
                    }

                    if (searchSong.fields[3] != null && 
                            !searchSong.fields[3].equals(song.fields[3])) {

                        song.fields[3] = searchSong.fields[3];
                        flag = true;
                    }
                    if (searchSong.fields[4] != null && !searchSong.fields[4].equals(song.fields[4])) {

                        song.fields[4] = searchSong.fields[4];
                        flag = true;
                    }
                    if (searchSong.fields[5] != null && !searchSong.fields[5].equals(song.fields[5])) {

                        song.fields[5] = searchSong.fields[5];
                        flag = true;
                    }                

                    song.checked = true;
                    
                } else { song.checked = false; }

                song.picture = searchSong.picture;
                coverImage = searchSong.icon;
                song.bitRate = searchSong.bitRate;
                song.sampleRate = searchSong.sampleRate;
                song.index = searchSong.index;                
                
                // A changed tag marks the list for saving.
                if (currentSong != null && flag) {

                    currentSong.setModified(true);
                }
            }
            
            // Items marked USER in fields[9] count as checked, which skips metadata reads in
            // openMedia.
            if ("USER".equals(currentPlaylistItem.fields[9])) { currentPlaylistItem.checked = true; }
                        
            String fileStr = currentPlaylistItem.fields[0];
            
            // paths with characters above 0xFF are renamed to timestamp names before playback
            if (AppState.renameUnicodePaths) {
                
                StringBuffer temp = new StringBuffer();
                boolean renamed = false;

                int u1 = 0, u2 = fileStr.indexOf('/', u1);

                while (u2 >= 0) {
                    
                    String str = fileStr.substring(u1, ++u2);
                    
                    for (int i = 0; i < str.length(); i++) {
                        
                        if (str.charAt(i) > 255) {
                            
                            str = String.valueOf(System.currentTimeMillis()) + '/'; renamed = true;
                            break;
                        }                        
                    }
                    
                    temp.append(str);
                    
                    u1 = u2;
                    u2 = fileStr.indexOf('/', u1);                    
                }
                
                String str =  fileStr.substring(u1);
                
                for (int i = 0; i < str.length(); i++) {

                    if (str.charAt(i) > 255) {

                        // A renamed file name keeps its own extension.
                        str = System.currentTimeMillis() + (str.lastIndexOf('.') > 0 ? str.substring(str.lastIndexOf('.')) : ""); renamed = true;
                        break;
                    }                        
                }
                
                temp.append(str);
                
                // The file is renamed to the plain path before opening; if the result's name
                // differs from the target, the rename is reverted and the pair dropped when that
                // succeeds.
                if (renamed && (str = temp.toString()) != null && str.length() > 0) {
                    
                    LyricsSaver fm = new LyricsSaver();
                    pendingDbRename = fm.renameFile(fileStr, str);

                    if (!str.equals(pendingDbRename[1])) {

                        pendingDbRename = fm.renameFile(pendingDbRename[1], fileStr);
                
                        if (fileStr.equals(pendingDbRename[1])) pendingDbRename = null;
                    }
                    
                    if (pendingDbRename != null) {
                        
                        // An outstanding rename is recorded in _TTPOD_TEMP_OUTPUT, and the plain
                        // path is opened.
                        LyricsSaver.writeFile(AppState.rootPath + "data/" + "_TTPOD_TEMP_OUTPUT", pendingDbRename[1] + '|' + fileStr + "\r\n", false);
                        
                        fileStr = str;
                    }
                } 
            }
           
            try {              
              
                openMedia(fileStr);

            } catch (Exception e) {                

                // On type 7, or an invalid-locator MediaException, a path with chars above 255 is
                // opened by OpenFileThread behind the buffering dialog, and this call returns.
                if (App.getDeviceType() == 7 
                        || (e instanceof MediaException && e.getMessage() != null
                        && e.getMessage().toLowerCase().indexOf("invalid locator") >= 0)) {			

                    boolean hasUnicode = false;

                    for (int i = 0; i < fileStr.length(); i++) {

                        if (fileStr.charAt(i) > 255) {

                            hasUnicode = true;
                            break;
                        }
                    } 

                    if (hasUnicode) {

                        showDialog("ID_BUFFERING", Strings.items[112], "Буфер. текста,...", null, 2, false, AppState.animations);

                        OpenFileThread fileOpener = new OpenFileThread(this, fileStr);

                        fileOpener.start();
                        return;
                    }
                }

                Logger.log("OPEN ERROR:" + e.getMessage(), false);
                if (currentPlaylistItem != null) System.out.println("URL: " + currentPlaylistItem.fields[0]);
                
                // Other failures skip to the next item in sequential mode and restore the mode
                // afterwards; closePlayer with no player delivers CLOSED directly, so the next
                // item opens within this call. A one-item list stays stopped.
                if (currentSong != null && currentSong.size() > 1) { 
                
                    int mode = AppState.playMode;
                    AppState.playMode = 0;
                    playNext();
                    AppState.playMode = mode;
                
                    System.out.println("GOTO NEXT");  
                }
            }
        }
    }
    
    /**
     * Integer.MAX_VALUE restores the player's default rate; other values are clamped to the
     * control's range, and currentRate keeps what the control actually set.
     */
    private void setRate(int rate) {
        
        if (rateControl != null) {
            
            if (rate == Integer.MAX_VALUE) {
                
                currentRate = originalRate;
                ((RateControl)rateControl).setRate(originalRate);
                System.out.println("RESET!");
            
            } else {
                
                int maxRate = ((RateControl)rateControl).getMaxRate();
                int minRate = ((RateControl)rateControl).getMinRate();

                if (rate > maxRate) { rate = maxRate; }
                else if (rate < minRate) { rate = minRate; }

                currentRate = ((RateControl)rateControl).setRate(rate);
                System.out.println("SET!" + currentRate);
            }
        }
    }
    
    /**
     * Creates, realizes and prefetches a player for the locator, reads metadata and duration into
     * the item, sets rate and volume, starts playback, records history and refreshes the panel.
     * Exceptions from creating or preparing the player reach the caller.
     */
    private void openMedia(String fileStr) throws Exception {
            
        player = Manager.createPlayer(fileStr); 
        // A new item cancels A-B repeat.
        repeatState[0] = 0;
        player.addPlayerListener(this);
            
        player.realize();                
        player.prefetch();
        
        if (!currentPlaylistItem.checked && AppState.readMetaData) {
            
            RecordItem song = currentPlaylistItem;
            MetaDataControl metaDataControl = (MetaDataControl)player.getControl("MetaDataControl");

            if (song != null && metaDataControl != null && song.fields[0] != null) {

                boolean flag = false;
                String info;

                // MP3 titles are blanked so the labels fall back to the file name; other formats
                // take the metadata title when it differs.
                if (!song.fields[0].toLowerCase().endsWith(".mp3")) {

                    try {

                        if ((info = metaDataControl.getKeyValue("title")) != null && (info = info.trim()).length() > 0 && !info.equals(currentPlaylistItem.fields[2])) {

                            song.fields[2] = info;
                        }
                    } catch (Exception e) {}

                } else {

                    song.fields[2] = "";
                }

                try {                     

                    // The artist falls back to the author key when missing or blank.
                    info = metaDataControl.getKeyValue("artist");

                } catch (Exception e) {

                    info = null;
                }

                if (info == null || info.trim().length() == 0) {

                    try {           

                        info = metaDataControl.getKeyValue("author");

                    } catch (Exception e) { }
                }

                if (info != null && (info = info.trim()).length() > 0 && !info.equals(currentPlaylistItem.fields[3])) { song.fields[3] = info; flag = true; }

                try {

                    info = metaDataControl.getKeyValue("album");

                } catch (Exception e) {

                    info = null;
                }

                if (info != null && (info = info.trim()).length() > 0 && !info.equals(currentPlaylistItem.fields[4])) { song.fields[4] = info; flag = true; }

                try {

                    info = metaDataControl.getKeyValue("genre");

                } catch (Exception e) {

                    info = null;
                }

                if (info != null && (info = info.trim()).length() > 0 && !info.equals(currentPlaylistItem.fields[5])) { song.fields[5] = info; flag = true; }

                // The item is marked checked, so the metadata is not read again on the next play.
                song.checked = true;

                if (currentSong != null && flag) { currentSong.setModified(true); }
            }
        }
        
        int duration;
        
        // The duration is stored in whole seconds; an unknown duration (-1) becomes 0, and a value
        // differing from the stored one marks the list modified.
        if ((duration = (int)(player.getDuration() / 1000000L)) != currentPlaylistItem.duration) {
            
            currentPlaylistItem.duration = duration;
            currentPlaylistItem.checked = true;
            if (currentSong != null) {
            
                currentSong.setModified(true);
            }
        }

        volumeControl = (VolumeControl)player.getControl("VolumeControl");
    
        rateControl = player.getControl("RateControl");
        // The rate items stay disabled unless the player has a RateControl with a positive step.
        Menus.presets[107].setEnabled(false);
        Menus.presets[106].setEnabled(false);
        Menus.presets[108].setEnabled(false);
        if (rateControl != null) {
            originalRate = ((RateControl)rateControl).getRate();
            
            // The first player sets currentRate to its default; later players get the rate chosen
            // earlier.
            if (currentRate == Integer.MAX_VALUE) {
                
                currentRate = originalRate;
            
            } else if (currentRate != originalRate) {
                
                currentRate = ((RateControl)rateControl).setRate(currentRate);
            }
            
            // The step is one eighth of the range: rates from 50000 to 200000 give 18750.
            rateStep = (((RateControl)rateControl).getMaxRate() - ((RateControl)rateControl).getMinRate()) >> 3;
            
            if (rateStep > 0) {
                
                Menus.presets[107].setEnabled(true);
                Menus.presets[106].setEnabled(true);
                Menus.presets[108].setEnabled(true);
            }
        }
       
        if (volumeControl != null) {
            // With fading on, the level starts at 0 and the fade-in raises it.
            if (AppState.fadeVolume) { volumeControl.setLevel(0); } 
            else { volumeControl.setLevel(AppState.volume); }
            volumeControl.setMute(muted);
        }
        // The seek is carried by startPending below.
        seekPending = false;
		
        // Type 7 starts before seeking to a restored position, the others seek first. Without a
        // pending start, the clock anchors at mediaTime, which is 0 after closePlayer.
        if (App.getDeviceType() == 7) {
            
            long temp = mediaTime;
            player.start();
            
            if (startPending) { startPending = false; setMediaTime(temp); }
            else {
                
                lastMediaTime = -1;
                AppState.positionMs = (int)(mediaTime / 1000);
                playStartMillis = System.currentTimeMillis();
            }
            
        } else {
            
            if (!startPending) { 
                
                lastMediaTime = -1;
                AppState.positionMs = (int)(mediaTime / 1000);
                playStartMillis = System.currentTimeMillis();            
                
            } else { startPending = false; setMediaTime(mediaTime); }
        
            player.start();
        }

        if (AppState.fadeVolume) {

            fadeDirection = 1; 
            applyFade();
        }
		
        // The first entry of equalizerBands is applied for each new player.
        if (equalizerSupported) { EqualizerWidget.applyPreset(AppState.equalizerBands[0]); }
        
        if (playListView != null) {

            playListView.setPlayState(currentSong.getIndex(), Player.STARTED);
        }

        // The played item moves to the front of the history, removed first by file name so it
        // appears once, and the history is capped at 20; playing from the history itself leaves it
        // as is.
        RecordItem played = currentPlaylistItem;
        if (currentSong != dbHistory) {

            dbHistory.removeByName(played.fields[1]);

            dbHistory.insertItem(played, 0);

            int total = dbHistory.size();
            while (total > 20) dbHistory.removeAt(--total);
            dbHistory.setModified(true);
        }

        // A cover from tags becomes the panel background when coverMode is 0 or more (state 1),
        // otherwise updateCover may place it in the widget; with no cover, a previous background
        // cover is removed.
        if (currentPanel != null) {

            updateLabels();
            if (coverImage != null) {

                if (AppState.coverMode >= 0) {

                    currentPanel.reloadBackground();

                    coverImageState = 1;
                }

            } else if (coverImageState > 0) {

                currentPanel.reloadBackground();                     
                coverImageState = -1;
            } 

            updateCover();
            updateNextMedia();
            updateVolumeWidgets();
            currentPanel.refresh();
            currentPanel.loadStates("Event_Play");
        
        } else if (coverImage != null) { 

            if (AppState.coverMode >= 0) { coverImageState = 1; }

        } else if (coverImageState >= 0) {

            coverImageState = -1;
        } 

        // Without an embedded cover, a download starts when covers are enabled.
        if (AppState.downloadCovers && coverImage == null) {
            
            loadCover(currentPlaylistItem, 0, false);
        }
    }    

    /**
     * Mute changes are ignored when the state is unchanged or the volume is 0; the control, hint,
     * icon and slider follow.
     */
    private void applyMute(boolean muted) {
        
        if (this.muted != muted && AppState.volume != 0) {

            if (volumeControl != null) { volumeControl.setMute(muted); }
            
            this.muted = muted;

            if (muted) showHint("Звук" + Strings.items[127]);
            else showHint("Звук" + Strings.items[126]);
            
            if (volumeIcon != null) {
                
                if (muted) volumeIcon.setFrameIndex(0);
                else volumeIcon.setFrameIndex((AppState.volume * (volumeIcon.getFrameCount() - 1) / 100) + 1);

                volumeIcon.refresh();
            }

            if (volumeBar != null) {
               
                if (!muted) volumeBar.setProgress(AppState.volume);
                else volumeBar.setProgress(0);
                
                volumeBar.refresh();
            }
        
            if (currentPanel != null) {

                currentPanel.loadStates("Event_VolumeChange");
            }
        }        
    }
    
    /**
     * Sets the fade start level and step for the run loop; fadeDirection must already give the
     * direction. A full fade takes about 16 ticks, roughly 0.8 s. Volume 80 gives fadeStep 5.
     */
    private void applyFade() {
        
        fadeStep = Math.max(1, AppState.volume * 50 / 800);
        
        if (fadeDirection < 0) { fadeLevel = AppState.volume; }
        else { fadeLevel = 0; }
    }
    
    /**
     * Stops without advancing: the queued index is cleared before closing, so the CLOSED event
     * starts nothing, and the item and display are reset.
     */
    public final void stopPlayback() {
        
        if (currentSong != null) { currentSong.setNextIndex(-1); }

        closePlayer();

        currentPlaylistItem = null;

        if (currentPanel != null) {

            updateLabels();

            updateCover();

            currentPanel.refresh();
        }        
    }
    
    /**
     * With fading on, the stop happens once the run loop has faded to 0 (fadeDirection -2).
     */
    private void stopOrSleep() {
    
        if (AppState.fadeVolume) {

            // Fade-out first; the run loop calls stopPlayback when it reaches 0.
            fadeDirection = -2;
            applyFade();

        } else {

            stopPlayback();
        }
    }
    
    /**
     * Resets lyrics, stops a cover download and clears the cover, then closes the player under
     * lock. Closing raises CLOSED through the listener; with no player, or when closing throws,
     * playerUpdate is called directly so a queued index still plays.
     */
    private void closePlayer() {

        if (lyricView != null) lyricView.reset();

        if (artLoader != null) { artLoader.interrupt(); artLoader = null; }
        clearCover(currentPlaylistItem);            

        if (currentPanel != null) {

            currentPanel.loadStates("Event_Stop");
        }

        synchronized(lock) {

            volumeControl = null;
            rateControl = null;
            startPending = false;

            if (player != null) {

                try { 

                    player.deallocate();
                    player.close();

                    // Position is reset only after a successful close.
                    mediaTime = 0;
                    AppState.positionMs = 0;

                } catch (Exception e) {

                    playerUpdate(null, PlayerListener.CLOSED, null);

                    Logger.log("CLOSE ERROR:" + e.getMessage(), false);
                }

                player = null;

            } else { 
        
                AppState.positionMs = 0; 
                mediaTime = 0;
                playerUpdate(null, PlayerListener.CLOSED, null);
            }
        }
    }
    
    /**
     * Drops the cover and marks the item unchecked so its tags and embedded cover are read again
     * on the next play; a background cover is removed by reloading the panel background, a widget
     * cover by updateCover.
     */
    private void clearCover(RecordItem itemCache) {
        
        if (coverImage != null) {
            
            if (itemCache != null) { itemCache.checked = false; }
            coverImage = null;
        }
        
        if (currentPanel != null) {
                                       
            if (coverImageState == 1) {

                currentPanel.reloadBackground();
                currentPanel.refresh();

            } else if (coverImageState == 0 && coverView != null) {

                updateCover();
                coverView.refresh();
            }
        }
        
        // The state always ends at -1.
        coverImageState = -1;
    }
    
    /**
     * Queues the next index by play mode and closes the player; the CLOSED event opens it. Modes 0
     * and 2 give -1 past the end, which stops; mode 1 wraps; mode 3 follows the shuffle or a
     * random pick.
     */
    public final void playNext() {
        
        if (currentSong != null && currentSong.size() > 0) {
            
            int nextIndex = currentSong.getIndex() + 1;

            if (AppState.playMode == 1) {
                
                // Mode 1 wraps: index 9 of 10 items gives 0.
                nextIndex = nextIndex % currentSong.size();

            } else if (AppState.playMode == 3) { 

                if (AppState.randomMode == 0) {

                    // When the cursor passes the last slot, the list is reshuffled. shuffleOrder()
                    // leaves the track just played at slot 1. With two or more tracks the new
                    // round therefore starts at slot 2; a single track restarts at 1.
                    if (++shuffleOrder[0] > shuffleOrder.length - 1) { 

                        shuffleOrder();                        
                        shuffleOrder[0] = shuffleOrder.length > 2 ? 2 : 1;
                    }
                    nextIndex = shuffleOrder[shuffleOrder[0]];

                } else {   

                    int total, exclude;
                    
                    if (currentSong != null) {
                        
                        exclude = currentSong.getIndex();
                        total = currentSong.size();
                        
                    } else {
                        
                        exclude = 0;
                        total = -1;
                    }
                    
                    if (total < 0) { nextIndex = -1; }
                    else if (total > 1) {
                        
                        // Draws until the index differs from the current one: with 5 items and
                        // current 2, it can return 0, 1, 3 or 4.
                        while ((nextIndex = random.nextInt(total)) == exclude) { }
                    
                    } else { nextIndex = 0; }
                }

            } else if (nextIndex > currentSong.size() - 1) {

                // -1 as the queued index makes the close a stop.
                nextIndex = -1;
            }
            
            currentSong.setNextIndex(nextIndex);
            
            closePlayer();
            
            if (currentPanel != null) {

                currentPanel.loadStates("Event_NextSong");
            }
        }
    }
    
    /**
     * Mirror of playNext: mode 1 wraps to the last item, mode 3 steps the shuffle cursor back and
     * wraps to the last slot, and other modes stop before index 0.
     */
    private void playPrevious() {
        
        if (currentSong != null && currentSong.size() > 0) {
            
            int nextIndex = currentSong.getIndex();
            nextIndex--;

            if (AppState.playMode == 1 && nextIndex < 0) {
                
                nextIndex = currentSong.size() - 1;

            } else if (AppState.playMode == 3) { 

                if (AppState.randomMode == 0) {

                    if (--shuffleOrder[0] <= 0) {
                    
                        shuffleOrder[0] = shuffleOrder.length - 1; 
                    }
                    // The cursor reads the permutation backwards through the current round.
                    nextIndex = shuffleOrder[shuffleOrder[0]];

                } else {   
                    
                    int total, exclude;
                    
                    if (currentSong != null) {
                        
                        exclude = currentSong.getIndex();
                        total = currentSong.size();
                        
                    } else {
                        
                        exclude = 0;
                        total = -1;
                    }
                    
                    if (total < 0) { nextIndex = -1; }
                    
                    else if (total > 1) {
                        
                        while ((nextIndex = random.nextInt(total)) == exclude) { }
                    
                    } else { nextIndex = 0; }
                }

            } else if (nextIndex < 0) {
                
                nextIndex = -1;
            }                

            currentSong.setNextIndex(nextIndex);
            closePlayer();
            
            if (currentPanel != null) {

                currentPanel.loadStates("Event_PrevSong");
            }
        }
    }
    
    /**
     * With seekSeconds set, each repeat moves that many seconds. Otherwise the step grows by 0.1 s
     * per repeat up to 10 s and is cut to whole seconds: the first nine repeats move 1 s, the
     * tenth 2 s.
     */
    private void stepSeek(boolean forward) {
        
        if (AppState.seekSeconds <= 0) {

            seekStep += 100000;

            if (seekStep > 10000000) { seekStep = 10000000; }

            if (forward) { seekBy( seekStep / 1000000); }
            else { seekBy(-seekStep / 1000000); }

        } else {

            if (forward) { seekBy(AppState.seekSeconds); }
            else { seekBy(-AppState.seekSeconds); }
        }
    }     
    
    /**
     * Moves mediaTime by whole seconds, clamped to 0 and the length. Without a player it uses the
     * item's stored duration and sets startPending so the next open seeks there. The seek is
     * applied now only when playing with no seek pending.
     */
    private void seekBy(int time) {    

        long length;
		
        if (player != null) { 
            
            // The length stops 0.1 s before the end: 180,000,000 becomes 179,900,000 microseconds.
            length = player.getDuration() - 100000; 
            
        } else {
            
            if (currentPlaylistItem == null) { return; }
            length = (long)currentPlaylistItem.duration * 1000000;
            
            startPending = true;
        }
        
        // Seconds become microseconds: -5 from 12,000,000 gives 7,000,000.
        long startMedia = mediaTime + time * 1000000;
        
        // An unknown duration (TIME_UNKNOWN, or 0 stored) sets no upper bound.
        if (startMedia > length && length > 0) { startMedia = length; }
        if (startMedia < 0) { startMedia = 0; }
        
        mediaTime = startMedia;        
        
        if (!seekPending && player != null && player.getState() == Player.STARTED)
            setMediaTime(startMedia);
        
        else { seekPending = true; }
    }
    
    /**
     * Seeks the player, accepting the returned position or, if negative, the request, and
     * re-anchors the clock. Type 7 waits 1 s, seeks, waits 200 ms and seeks again. Clears
     * seekPending and resets the held-seek step; errors are logged and leave the state unchanged.
     */
    private void setMediaTime(long seeking) {
        
        try {
            if (App.getDeviceType() == 7) Thread.sleep(1000);
            
            long val = player.setMediaTime(seeking);
            
            if (App.getDeviceType() == 7) {
                
                Thread.sleep(200);
            
                val = player.setMediaTime(seeking);   
            }
            
            // -1 forces getMediaTime to resync with the player's next report.
            lastMediaTime = -1;
            
            if (val < 0) {
                
                val = seeking;
                
            } else { seeking = val; }
            // val becomes milliseconds: 45,000,000 microseconds gives positionMs 45000.
            val /= 1000;
            playStartMillis = System.currentTimeMillis() - val;
            
            seekStep = 1000000;
            
            AppState.positionMs = (int)val;
            
            mediaTime = seeking;
            if (seekPending) seekPending = false; 
    
        } catch (Exception e) { Logger.log("Set media time error:" + e.getMessage(), false); }
        
    }
    
    /**
     * Clamps to 0..100 and stores the volume; while muted it only unmutes. With a control the
     * stored value is the level it reports and widgets update through VOLUME_CHANGED; without one
     * they update here.
     */
    public final void setVolume(int level) {        

        if (muted) {
            
            applyMute(false);
            return;
        }
        
        if (level < 0) { level = 0; } 
        else if (level > 100) { level = 100; }

        AppState.volume = level;

        if (volumeControl != null) {
            
            volumeControl.setLevel(level);
            AppState.volume = volumeControl.getLevel();
            
        } else if (currentPanel != null) {
                
            if (volumeBar != null) { 
                
                volumeBar.setProgress(level); 
                volumeBar.refresh();
            }
            if (volumeIcon != null) { 
                    
                // Icon frame from level as in updateVolumeWidgets: 50 with 5 frames gives 3.
                if (level != 0) level = (level * (volumeIcon.getFrameCount() - 1) / 100) + 1;
                
                volumeIcon.setFrameIndex(level); 
                volumeIcon.refresh();
            }
        }
        
        if (currentPanel != null) { currentPanel.loadStates("Event_VolumeChange"); }
    }
      
    /**
     * Tick loop, about every 50 ms, until running is false or the app quits on a timer.
     */
    public final void run() {
        
        while (running) {
            
            if (fadeDirection != 0) {
                
                // One fade step per tick, under lock, so the player and its controls cannot be
                // closed midway. When a fade-out reaches 0, the pause or stop requested through
                // fadeDirection runs. A fade-in ends by setting the exact target volume.
                synchronized(lock) {

                    if (volumeControl != null) {
                                    
                        volumeControl.setLevel(fadeLevel);
                        
                        if (fadeDirection < 0) {
                                
                            fadeLevel -= fadeStep;
                            if (fadeLevel <= 0) {

                                if (fadeDirection == -1) {
                                    
                                    pausePlayback();
                                    
                                } else if (fadeDirection == -2) {
                                    
                                    stopPlayback();
                                }
                                
                                fadeDirection = 0;
                            }

                        } else if (fadeDirection > 0) {
                                
                            fadeLevel += fadeStep;
                                
                            if (fadeLevel > AppState.volume) { 
                            
                                volumeControl.setLevel(AppState.volume); 
                                
                                fadeDirection = 0;                         
                            }
                        }           
                        
                    } else { fadeDirection = 0; }
                }
            }

            // Hint expiry: widgets not yet ready stay queued for another 1500 ms.
            if (messageTimer > 0) {
                
                messageTimer -= 50;
                
                if (messageTimer <= 0) {
                    
                    int n;
                    if ((n = pendingMessages.size()) > 0) {
                        
                        Widget item;
                    
                        for (int i = 0; i < n; ) {
                        
                            // The index moves only past kept items, since removals shift the rest
                            // down.
                            if ((item = (Widget)pendingMessages.elementAt(i)) instanceof TextWidget && !((TextWidget)item).isReady()) { i++; continue; }
                            
                            pendingMessages.removeElement(item);
                            item.setVisible(false);
                            n--;
                        }
                        
                        if (currentPanel != null) currentPanel.refresh();
                    }       
                    
                    if (n > 0) {
                        
                        messageTimer = 1500;
                    }
                }
            }
            
            // Sleep timer: sleepSeconds counted from sleepStartMillis, which is set when the timer
            // was confirmed.
            if (sleepTimerActive 
                    && System.currentTimeMillis() - sleepStartMillis >= AppState.sleepSeconds * 1000) { 
                
                sleepTimerActive = false;
                if (sleepIcon != null) { sleepIcon.setFrameIndex(0); sleepIcon.refresh(); }
                Menus.presets[38].setChecked(false);
                
                // Any non-zero exitOnTimer quits when the sleep timer ends; otherwise playback
                // stops without advancing.
                if (AppState.exitOnTimer != 0) {
                    
                    TTPod.getInstance().quit();
                    return;
                }

                if (currentSong != null) { currentSong.setNextIndex(-1); }

                closePlayer();
            }
               
            long now = System.currentTimeMillis();
            
            nowFormatted = TextWrapper.formatNow(true);
            
            // Alarm: when not playing, the first item is queued if nothing is and the player
            // closed, which starts it through the CLOSED event.
            if (!alarmTriggered && AppState.alarmOn 
                    && alarmTimeFormatted != null && alarmTimeFormatted.equals(nowFormatted)) {
                
                if (getPlayerState() != Player.STARTED) {

                    if (currentSong != null && currentSong.getNextIndex() == -1) { currentSong.setNextIndex(0); }

                    closePlayer();
                }
                
                // The alarm counts as fired even when something was already playing.
                alarmTriggered = true;
            }
            
            // Auto-stop stops playback, and exitOnTimer 1 also quits.
            if (!autoStopTriggered && AppState.autoStopOn 
                    && endTimeFormatted != null && endTimeFormatted.equals(nowFormatted)) {
                
                stopPlayback();
                
                if (AppState.exitOnTimer == 1) {
                    
                    TTPod.getInstance().quit();
                    return;
                }
                    
                autoStopTriggered = true;
            }
                        
            // While the menu canvas is open, only it, its clock and the A-B repeat are updated;
            // panel widgets are left alone.
            if (menuPanel != null) {
                
                if (menuPanel.isCloseRequested()) {
                    
                    menuPanel = null;
                    
                    // A close request removes the canvas and returns to the previous screen.
                    App.getDisplay().closeCurrent();
                    
                } else {

                    menuPanel.tick();
                    
                    // The hint and the date label are rewritten only when the formatted time
                    // changes.
                    if (!nowFormatted.equals(menuPanel.getHintText())) {
                            
                        menuPanel.setHintText(nowFormatted);
                        menuPanel.setSoftLabel(TextWrapper.formatDate("/", true));

                        ((Canvas)menuPanel).repaint();
                    }

                    if (player != null && player.getState() == Player.STARTED) { 

                        mediaTime = getMediaTime();

                        // A-B loop: once past the end point, jump back to the start.
                        if (repeatState[0] == 2 && mediaTime >= repeatState[2]) {

                            setMediaTime(repeatState[1]);
                        }
                    }
                }            
                
            } else {
                
                if (player != null && player.getState() == Player.STARTED) {
                    
                    // During a pending seek the target in mediaTime is kept instead of the player
                    // position.
                    if (!seekPending) {
                            
                        mediaTime = getMediaTime();

                        if (repeatState[0] == 2 && mediaTime >= repeatState[2]) {

                            setMediaTime(repeatState[1]);
                        }
                    }

                    updateProgressDisplay();
                    
                    // analyzerTick starts at 80 and drops by 50, so the analyzer advances every
                    // second tick, about every 100 ms.
                    if (analyzerView != null && analyzerView.isVisible() && (analyzerTick -= 50) < 0) {
                            
                        analyzerTick = 80;
                        analyzerView.advance();
                        analyzerView.refresh();
                    }
                    
                } else {
                    
                    // Stopped with a pending seek, the gauge and time show the target.
                    if (seekPending) {
                        
                        updateProgressDisplay();
                    }
                    
                    // Idle analyzer: started when it is not running, and stopped again once
                    // analyzerTick runs out unless its levels are live.
                    if (analyzerView != null && analyzerView.isVisible()) {
                    
                        if (!analyzerView.isPlaying()) {
                            
                            analyzerView.start();
                            analyzerView.refresh();
                    
                        } else if ((analyzerTick -= 50) < 0 && !analyzerView.isLive()) {
                            
                            analyzerView.stop();
                            analyzerView.refresh();
                        }
                    }
                }
                
                // The clock label is rewritten only when the formatted time changes.
                if (clockLabel != null && !nowFormatted.equals(clockLabel.getText())) {
                    
                    clockLabel.setText(nowFormatted);
                    clockLabel.refresh();
                }
                  
                // A finished download (status 3) becomes the cover: background when coverMode is 0
                // or more, otherwise the widget; the loader is then released.
                if (AppState.downloadCovers && coverImage == null && 
                        artLoader != null
                        && currentPanel != null
                        && artLoader.status == 3) { 

                    coverImage = artLoader.image;
                
                    if (coverImage != null) {
                        
                        if (AppState.coverMode >= 0) {

                            currentPanel.reloadBackground();

                            coverImageState = 1;
                        } 

                    } else if (coverImageState > 0) { 

                        currentPanel.reloadBackground();                             
                        coverImageState = -1;
                    }
                    
                    updateCover();
                    
                    artLoader = null;
                    
                    currentPanel.refresh();
                }
            }
                    
            // The backlight is kept on while backlightOn is set, or while options has value 1 and
            // the Lyric panel's lyrics view is in state 5, and no menu canvas shows; the countdown
            // then restarts.
            if (menuPanel == null
                    && (AppState.backlightOn
                        || currentPanel != null && (AppState.options & 1) == 1 
                           && PANEL_NAMES[2].equals(currentPanel.getName()) 
                           && lyricView != null && lyricView.getState() == 5)) {

                if (lightsEnabled) {
                    
                    DeviceControl.setLights(0, AppState.lightLevel);
                }

                lightCountdown = AppState.lightTimeout;

            } else if (lightCountdown <= AppState.lightTimeout) {

                // At 0 the lights go off only if the display is hidden or the menu canvas shows,
                // and the countdown parks above the timeout until the next keep-on.
                if (lightCountdown <= 0) {

                    if (lightsEnabled && (!App.getDisplay().isDisplayVisible() || menuPanel != null)) DeviceControl.setLights(0, 0);

                    lightCountdown = AppState.lightTimeout + 1; 

                } else {

                    lightCountdown -= 50;
                }
            }
            
            // Sleeps the rest of the 50 ms tick: a tick that ran 20 ms sleeps 30, an overrun
            // sleeps 0.
            long temp = now + (50 - System.currentTimeMillis());
            try { Thread.sleep((temp > 0) ? temp : 0); } catch (Exception e) { }
        }
    }
    
    /**
     * Reads the player position in microseconds. Except on device types 3 and 6, it is
     * extrapolated from the clock and resynced when the report changes: a report of 10,000,000
     * sets the anchor 10 s back, and 300 ms later 10,300,000 is returned. Errors return 0.
     */
    private long getMediaTime() {
    
        long currentMedia = 0;
        
        try {
        
            currentMedia = player.getMediaTime();
            
            // other devices report a coarse media time, so the position is extrapolated from the clock
            if (App.getDeviceType() != 3 
                && App.getDeviceType() != 6) { 
                
                if (lastMediaTime < 0) {
                    
                    lastMediaTime = currentMedia;
                
                } else if (currentMedia != lastMediaTime) {
                    
                    lastMediaTime = currentMedia;
                    playStartMillis = System.currentTimeMillis() - currentMedia / 1000;
                    AppState.positionMs = (int)(currentMedia / 1000);
                }
                
                currentMedia = (System.currentTimeMillis() - playStartMillis) * 1000;
            }            

        } catch (Exception e) { }
        
        return currentMedia;
    }
    
    /**
     * Shows mediaTime on lyrics, gauge and time label. Without a pending seek a position below the
     * stored positionMs is ignored, so the display never steps back; a seek can move it either
     * way.
     */
    private void updateProgressDisplay() {
        
        int currentTime = (int)(mediaTime / 1000);
        
        if (!seekPending && currentTime < AppState.positionMs) {
            
            return;
        }
        
        AppState.positionMs = currentTime;

        if (lyricView != null && lyricView.isVisible()) {

            lyricView.updateProgress(AppState.positionMs);
        }

        int seconds = AppState.positionMs / 1000;
        
        if (progressGauge != null && progressGauge.isVisible()) {
            
            progressGauge.setProgress(seconds);
            
            if (currentPlaylistItem != null) {
                
                progressGauge.setMaxProgress(currentPlaylistItem.duration);
            }
            progressGauge.refresh();
        }
        
        if (lapseLabel != null && lapseLabel.isVisible()) {
            
            if (AppState.showRemaining && currentPlaylistItem != null) {
                
                // Remaining time: a 200 s item at 50 s shows - and formatTime(150).
                lapseLabel.setText("-" + TextWrapper.formatTime(currentPlaylistItem.duration - seconds));
                
            } else {
                
                lapseLabel.setText(TextWrapper.formatTime(seconds));
            }
            lapseLabel.refresh();
        }
    }
    
    /**
     * Evicts the panel's first image slot from the cache and drops its cover; with image true, or
     * the cover in use as background, the current cover is cleared too.
     */
    public final void refreshCover(boolean image) {

        if (currentPanel != null 
                && currentPanel.getStyle().slots[0] != null
                && currentPanel.getStyle().slots[0].getImage() != null) {

            ImageCache.evict(currentPanel.getStyle().slots[0].getPath());

            currentPanel.setCoverImage((Image)null);                        
            currentPanel.setCoverLayer((LayoutPart)null);
        }
        
        if (image || coverImageState > 0) clearCover(currentPlaylistItem);
    }
    
    /**
     * Loads library and history from data/ under the root path and makes the library current from
     * index 0.
     */
    public final void loadDatabases() {
        
        dbTtpod = new ListModel(AppState.rootPath + "data/" + "TTPod.db");
        dbHistory = new ListModel(AppState.rootPath + "data/" + "History.db");
        
        if (dbTtpod != null) { 
            
            dbTtpod.setIndex(0); 
            setCurrentSong(dbTtpod);
        }
    }
    
    /**
     * Saves library, current list and history.
     */
    public final void releaseDatabases() {
        
        LyricsSaver.saveList(dbTtpod);
        LyricsSaver.saveList(currentSong);
        LyricsSaver.saveList(dbHistory);
    }
     
    public final ListModel getTtpodDb() { return dbTtpod; }
    
    public final ListModel getHistoryDb() { return dbHistory; }    
    
    /**
     * After a scan: other panels' playlists go to the root folder, the visible one is reset when
     * it shows the library or a playlist of the library database, and the library becomes current
     * from index 0. Needs panels loaded.
     */
    private void reloadLibrary() {
        
        if (panels != null) {
            
            boolean old = AppState.animations;
            AppState.animations = false;
        
            for (int i = 0; i < panels.length; i++) {
                
                Object test;
                if (panels[i] != null && (test = panels[i].findChild("PlayList")) instanceof ListBoxWidget) { 

                    ListBoxWidget list = (ListBoxWidget)test;

                    if (list != playListView) {

                        list.setFolder("");

                    } else if (list.getPath().startsWith("library:///")
                                || list.getPath().startsWith("playlist:///") && list.getDatabase() == dbTtpod) { 

                        list.setPath((String)null);
                        list.setSearchText((String)null);
                    }                                        
                }
            }
            dbTtpod.setIndex(0);
            setCurrentSong(dbTtpod);
            
            AppState.animations = old;
        }
    }

    /**
     * Adds one file to the library if its extension is supported and not excluded. New files get
     * tags from TagReader for mp3 when readTags is set, and always for aac and wma. A probe
     * player supplies duration or metadata. Files already in the library are added again only
     * without override. Bumps the found count in the progress dialog.
     */
    private void addSongToDb(String fileStr, boolean override) throws Exception {
        
        String name;
        // name is the lower-cased file name and x its last dot, so Song.MP3 gives the extension
        // .mp3.
        int x = (name = fileStr.substring(fileStr.lastIndexOf('/') + 1).toLowerCase()).lastIndexOf('.');
        
        if (x > 0) {
            
            // The trailing '|' makes the lookup match a whole list entry, so .mp cannot match
            // within .mp3|.
            String extension = name.substring(x) + '|';
            
            if (AppState.supportedTypes.indexOf(extension) > 0 && AppState.excludedTypes.indexOf(extension) < 0) {

                RecordItem existing;
                // A path not yet in the library becomes a new item.
                if ((existing = dbTtpod.getByKey(fileStr)) == null) {

                    RecordItem file = new RecordItem();
                    file.fields[1] = fileStr.substring(fileStr.lastIndexOf('/') + 1);
                    file.fields[0] = fileStr;

                    boolean matched = false;
                    boolean mp3 = name.endsWith(".mp3");

                    // Tags are read for MP3 when readTags is set and always for AAC and WMA.
                    if ((AppState.readTags && mp3) || name.endsWith(".aac") || name.endsWith(".wma")) { 

                        matched = TagReader.readFileTags(file, AppState.tagEncoding, false);
                    }

                    // A probe player gives the duration, or metadata when tags did not match,
                    // unless renameUnicodePaths is on; a probe that fails to realize or prefetch
                    // is closed and the error skips the file.
                    if (!AppState.renameUnicodePaths && (AppState.readDuration || (!matched && AppState.readMetaData))) {

                        Player temp = Manager.createPlayer(fileStr);

                        try {
                            temp.realize();
                            temp.prefetch();
                        } catch (Exception e) {
                            temp.close();
                            throw e;
                        }

                        if (AppState.readDuration) {

                            // The duration is stored in whole seconds.
                            file.duration = (int)(temp.getDuration() / 1000000);
                        }

                        if (!matched && AppState.readMetaData) {

                            MetaDataControl metaDataManager = (MetaDataControl)temp.getControl("MetaDataControl");

                            String m = null;

                            // Only non-MP3 files take the title from metadata; the artist falls
                            // back to the author key.
                            if (!mp3) {
                            
                                try { 
                                    m = metaDataManager.getKeyValue("title"); 
                                }
                                catch (Exception e) { }        

                                if (m != null) { file.fields[2] = m; }                                
                                m = null;
                            }

                            try { 
                                m = metaDataManager.getKeyValue("artist"); 
                            } 
                            catch (Exception e) { }

                            if (m == null || m.trim().length() == 0) {

                                try { 
                                    m = metaDataManager.getKeyValue("author"); 
                                }
                                catch (Exception e) { }                        
                            }

                            if (m != null && !m.equals(file.fields[3])) { file.fields[3] = m; }                        

                            String album = null;
                            
                            try { 
                                album = metaDataManager.getKeyValue("album"); 
                            }
                            catch (Exception e) { }                                    

                            if (album != null && !album.equals(file.fields[4])) { file.fields[4] = album; }                            

                            String genre = null;

                            try { 
                                genre = metaDataManager.getKeyValue("genre"); 
                            }
                            catch (Exception e) { }                                    

                            if (genre != null && !genre.equals(file.fields[5])) { file.fields[5] = genre; }

                        } else {

                            file.picture = null;
                        }

                        // The probe is released before the item is added.
                        temp.deallocate();
                        temp.close();
                    }

                    dbTtpod.addItem(file);
                    // Each added file raises the found count in the second dialog line.
                    aboutBox.getFields()[1] = Strings.items[108] + ':' + (++scanFoundCount);
                    return;
                }

                // An existing item is added again only when override is false.
                if (!override) {
                    
                    dbTtpod.addItem(existing);
                    aboutBox.getFields()[1] = Strings.items[108] + ':' + (++scanFoundCount);
                }
            }
        }
    }
    
    /**
     * Resets the counters, then for non-null paths stops playback and scans them on a
     * ScanPathsThread behind the progress dialog.
     */
    public final void startScan(String[] paths, boolean override) {
        
        scanCancelled = false;
        scanDirCount = 0;
        scanFoundCount = 0;
        
        if (paths == null) return;
        
        stopPlayback();
        
        Thread thread = new ScanPathsThread(this, override, paths);

        showScanProgress();
        thread.start();
    }
    
    /**
     * Progress dialog named SCAN with two lines, folders and found files; the scan code rewrites
     * these lines.
     */
    private void showScanProgress() {        

        showDialog("SCAN", Strings.items[108], null, new String[] {
            Strings.items[109] + ':' + scanDirCount, Strings.items[108] + ':' + scanFoundCount
        }, 2, true, AppState.animations);        
    }
    
    /**
     * Shows the scan prompt, which cannot be dismissed; onCommand handles its result under
     * SCANCONFIRM.
     */
    public final void confirmScan() {
        String appName = TextWrapper.decode(TTPod.keyBytesF);
        showDialog("SCANCONFIRM", appName, Strings.items[182] + ' ' + appName + '\n' + Strings.items[183] + '?', null, 3, false, false);
    }
    
    /**
     * Configures and shows the shared dialog on the current panel; with no panel nothing shows.
     * lines take precedence over text.
     */
    private void showDialog(String name, String caption, String text, String[] lines, int type, boolean dismiss, boolean animate) {
        
        if (currentPanel != null) {
            
            aboutBox.setName(name);
            aboutBox.setTitle(caption);
            
            if (lines != null) aboutBox.setLines(lines);
            else aboutBox.setMessage(text);
            
            aboutBox.setType(type);
            aboutBox.setDismissable(dismiss);
            aboutBox.setAlign(GraphicsPainter.ANCHOR_HCENTER);
        
            currentPanel.showPopup(aboutBox, animate);
        }
    }
    
    /**
     * Starts a cover download for song unless it already has an icon. Sizes target the Cover
     * widget (50x50 without one) when coverMode is below 0, otherwise the screen. A loader for the
     * same song is kept unless restart is set.
     */
    private void loadCover(RecordItem song, int mode, boolean restart) {
        
        if (song == null || song.icon != null) { return; }
        
        int maxWidth, maxHeight, scale;
        
        if (AppState.coverMode < 0) {
            
            if (coverView != null) {
                
                maxWidth = coverView.getWidth();
                maxHeight = coverView.getHeight();
                
            } else {

                maxWidth = 50;
                maxHeight = 50;
            }
            
            scale = 1;

        } else {
            
            maxWidth = App.getDisplay().getWidth();
            maxHeight = App.getDisplay().getHeight();
            
            scale = 0;
        }
        
        synchronized(lock) {
                                
            // A replaced loader is interrupted, and whether it had status 2 is passed to the new
            // one.
            if (artLoader == null || song != artLoader.track || restart) {

                boolean tagged = false;

                if (artLoader != null) { 

                    tagged = artLoader.status > 1 && artLoader.status < 3;
                    artLoader.interrupt();
                    artLoader = null; 
                }

                artLoader = new ImageLoaderThread(song, scale, maxWidth, maxHeight, 2, mode, tagged);
                // The state goes to -1 until the loop picks up the result.
                coverImageState = -1;
                artLoader.replaceExisting = restart;
                artLoader.start();
            }
        }
    }
    
    /**
     * Package-level accessor giving helper thread classes the current player.
     */
    static Player getPlayer(AppController controller) {
        return controller.player;
    }

    static boolean isSeekPending(AppController controller) {
        return controller.seekPending;
    }

    /**
     * Package-level accessor for the stored position in microseconds.
     */
    static long getStoredMediaTime(AppController controller) {
        return controller.mediaTime;
    }

    /**
     * Lets helper threads seek through the same path as the UI, with its clock resync.
     */
    static void setMediaTime(AppController controller, long time) {
        controller.setMediaTime(time);
    }

    static void clearSeekPending(AppController controller, boolean pending) {
        controller.seekPending = false;
    }

    static void startFadeIn(AppController controller, int direction) {
        controller.fadeDirection = 1;
    }

    /**
     * Lets helper threads compute fade start and step.
     */
    static void applyFade(AppController controller) {
        controller.applyFade();
    }

    static VolumeControl getVolumeControl(AppController controller) {
        return controller.volumeControl;
    }

    static void clearPlayer(AppController controller, Player player) {
        controller.player = null;
    }

    static void setStartPending(AppController controller, boolean pending) {
        controller.startPending = true;
    }

    /**
     * Registered by the helper doing the buffered open, so the cancel result can reach it.
     */
    static void setBufferCopier(AppController controller, LyricsSaver cache) {
        controller.bufferCopier = cache;
    }

    static LyricsSaver getBufferCopier(AppController controller) {
        return controller.bufferCopier;
    }

    /**
     * Lets a helper thread open a path through the normal playback steps.
     */
    static void openMedia(AppController controller, String fileStr) throws Exception {
        controller.openMedia(fileStr);
    }

    static RecordItem getCurrentPlaylistItem(AppController controller) {
        return controller.currentPlaylistItem;
    }

    static ListModel getCurrentSong(AppController controller) {
        return controller.currentSong;
    }

    static RootScreen getCurrentPanel(AppController controller) {
        return controller.currentPanel;
    }

    static OptionDialog getAboutBox(AppController controller) {
        return controller.aboutBox;
    }

    static ListModel getTtpodDb(AppController controller) {
        return controller.dbTtpod;
    }
    
    /**
     * Scans dir breadth-first. Files go to addSongToDb, and folders (names ending in "/") are
     * queued; dir itself may be a file. The scan stops between entries once scanCancelled is set.
     * A file that fails is skipped; any other exception silently ends the scan of this root.
     */
    static void scanDirectory(AppController iPlayer, String dir, boolean override) { 

        // A scan started after a cancel does nothing.
        if (!iPlayer.scanCancelled) {
            
            Vector subDirs = new Vector();
            
            try {
                FileConnection fcon;
                Enumeration e;

                // A directory's files are added and its subfolders queued; the queue is then
                // processed breadth-first, each folder's subfolders going to the end.
                if ((fcon = (FileConnection)Connector.open(dir, Connector.READ)).isDirectory()) {
                    
                    e = fcon.list();                    
                    String name;
                    while (e.hasMoreElements() && !iPlayer.scanCancelled) { 
                    
                        if ((name = (String)e.nextElement()).endsWith("/")) { 
                            
                            subDirs.addElement(dir + name); 
                            continue;
                        }

                        try { iPlayer.addSongToDb(dir + name, override); } catch (Exception e2) { }
                        // The root's files refresh the dialog one by one; deeper folders refresh
                        // once per folder.
                        iPlayer.aboutBox.refresh();
                    }
                    
                    fcon.close();                        
                    
                    String id;
                    while (!subDirs.isEmpty() && !iPlayer.scanCancelled) {
                        
                        // Takes the queue head, so folders are visited in the order found.
                        id = (String)subDirs.elementAt(0);
                        subDirs.removeElementAt(0);
                        
                        if ((fcon = (FileConnection)Connector.open(id, Connector.READ)).isDirectory()) {
                        
                            e = fcon.list();                    
                            while (e.hasMoreElements() && !iPlayer.scanCancelled) { 
                                
                                if ((name = (String)e.nextElement()).endsWith("/")) { 
                                    
                                    subDirs.addElement(id + name); 
                                    continue;
                                }

                                try { iPlayer.addSongToDb(id + name, override); } catch (Exception e2) { }
                            }
                            
                            fcon.close();
                            // The folder count rises for each finished folder, and once more for
                            // the root at the end.
                            iPlayer.aboutBox.getFields()[0] = Strings.items[109] + ':' + (++iPlayer.scanDirCount);
                            
                        } else {
                            
                            fcon.close();
                            
                            // A queued entry that is not a directory is added as a file.
                            try { iPlayer.addSongToDb(id, override); } catch (Exception e2) { }
                        }
                        
                        iPlayer.aboutBox.refresh();
                    }
                    
                    iPlayer.aboutBox.getFields()[0] = Strings.items[109] + ':' + (++iPlayer.scanDirCount);
                    
                } else {

                    fcon.close();
                    // A root that is a file is added directly; an error here ends this root's
                    // scan.
                    iPlayer.addSongToDb(dir, override);
                }

                iPlayer.aboutBox.refresh();
                
            } catch (Exception e) { }        
        }
    }

    static void reloadLibrary(AppController controller) {
        controller.reloadLibrary();
    }

    static boolean isScanCancelled(AppController controller) {
        return controller.scanCancelled;
    }
}

/*
 * Starts and stops the MIDlet. startApp sorts the screen into a size class, checks for equalizer
 * and backlight support, loads the saved AppState and shows a splash dialog. It then starts a
 * thread that runs run(), which loads the font, carries out pending file renames, collects the
 * device and platform codes, sets up the equalizer and loads a skin through a chain of fallbacks
 * before handing control to AppController. On quit or destroy, saveAndCleanup saves the current
 * list position and settings, stops playback and may register a push alarm so the MIDlet restarts
 * at the alarm time. AppController and AppState static fields are the state shared between these
 * steps.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class TTPod extends MIDlet implements Runnable, CommandListener
{

  /**
   * Set to true only at the end of a successful run(); until then each startApp call repeats the
   * whole setup.
   */
  private boolean initialized = false;

  /**
   * Assigned in startApp before anything else runs and returned by getInstance.
   */
  private static TTPod instance;

  /**
   * Built in run as "s1" plus one digit for the configuration and one for the profile; for example
   * CLDC-1.1 with MIDP-2.0 gives "s122".
   */
  private static String profileCode;
  private static String platform;
  /**
   * Filled in run from vendor system properties, then the generic property, then loadUserId; it
   * can still end up null.
   */
  public static String imei;

  /**
   * Taken from the application property "F", or "0" when that property is absent.
   */
  public static String appFlag;
  /**
   * Set by loadUserId when no non-blank id was read; saveAndCleanup checks it before writing
   * userid.dat.
   */
  private boolean userIdMissing;

  /**
   * Passed to TextWrapper.decode in buildStatsQuery, where the decoded versionPartA and
   * versionPartB are joined by "%2E" to form the v parameter.
   */
  public final static int[] versionPartA = { 0xFFFFFFCE, 0xFFFFFFD0, 0xFFFFFFCC, 0xFFFFFFCE, 0xFFFFFFCB };
  public final static int[] keyBytesD = { 0xFFFFFFAD, 0xFFFFFFBB, 0xFFFFFFCC };
  public final static int[] versionPartB = { 0xFFFFFFCD, 0xFFFFFFCE, 0xFFFFFFCD, 0xFFFFFFC3, 0xFFFFFFCA, 0xFFFFFFC8, 0xFFFFFFC7, 0xFFFFFFC6, 0xFFFFFFC6, 0xFFFFFFBF };
  public final static int[] keyBytesF = { 0xFFFFA6D6, 0xFFFFA6D5, 0xFFFFAD35, 0xFFFFAB88 };

  /**
   * Chosen in startApp from the screen area; both values are built into the splash and skin
   * resource names.
   */
  public static String screenSizeClass = "", screenResolution = "";
  /**
   * Shown until run displays the first panel; then its image is cleared and the reference dropped.
   */
  private Dialog splashScreen = null;

  @Override
  protected void destroyApp( boolean unconditional )
  {
    // Only saves and cleans up, without notifyDestroyed, because here the platform is already
    // destroying the MIDlet; quit adds notifyDestroyed for exits the application starts itself.
    saveAndCleanup();
  }

  @Override
  protected void pauseApp()
  {
  }

  @Override
  protected void startApp()
  {
    if ( !initialized )
    {
      instance = this;
      App.init( this );

      // The area thresholds include their upper bound: 128x160=20480 is Tiny, 176x208=36608 is
      // Small, 240x320=76800 is Big and 360x640 is Huge.
      int square = App.getDisplay().getWidth() * App.getDisplay().getHeight();

      if ( square <= 20480 )
        screenSizeClass = "Tiny";
      else
        if ( square <= 38720 ) // 240*160=38400
          screenSizeClass = "Small";
        else
          if ( square <= 76800 ) // 320*240
            screenSizeClass = "Big";
          else
            screenSizeClass = "Huge";
      screenResolution = App.getDisplay().getWidth() + "x" + App.getDisplay().getHeight();
      System.out.println( screenResolution + "/" + screenSizeClass );

      String v;
      // The equalizer flag is set only when AMMS is present, the media capabilities mention
      // "music" and the EqualizerControl class loads; any failure leaves the flag at its prior
      // value.
      if ( ( System.getProperty( "microedition.amms.version" ) != null ) && ( ( v = System.getProperty( "supports.mediacapabilities" ) ) != null ) && ( v.indexOf( "music" ) >= 0 ) )
        try
        {
          Class.forName( "javax.microedition.amms.control.audioeffect.EqualizerControl" );
          AppController.equalizerSupported = true;
        }
        catch ( Throwable t )
        {
        }

      AppState st=new AppState();
      try
      {
        // If loading fails, only a log entry is made, and the static AppState fields keep whatever
        // values they already had.
        st.load();
      }
      catch ( Exception e )
      {
        Logger.log( "LOAD SET ERROR", false );
      }
      // Device types 3 and 6 call DeviceControl directly and switch the lights on at once. Other
      // types enable light handling only if the class resolves, and do not change the lights here.
      if ( ( App.getDeviceType() != 3 ) && ( App.getDeviceType() != 6 ) )
        try
        { // DeviceControl is used only if the class is present
          Class.forName( "com.nokia.mid.ui.DeviceControl" );
          AppController.lightsEnabled = true;
          AppController.lightCountdown = AppState.lightTimeout;
        }
        catch ( Throwable t )
        {
        }
      else
      {
        AppController.lightsEnabled = true;
        AppController.lightCountdown = AppState.lightTimeout;
        DeviceControl.setLights( 0, AppState.lightLevel );
      }

      splashScreen = new Dialog();

      try
      {
        Image splash;
        // The splash image is looked up first as a file under rootPath, then as the resource for
        // this size class, then as the plain resource; exceptions are ignored, so the dialog may
        // be shown with no image.
        if ( ( splash = ImageCache.loadImage( AppState.rootPath + "splash/" + "splash", false ) )==null)
        {
          try
          {
            splash = Image.createImage( "/img/splash" + screenSizeClass );
          }
          catch ( Exception e1 )
          {
            splash = Image.createImage( "/img/splash" );
          }
        }
        splashScreen.setImage( splash );
        splashScreen.setMargin( 0 );
        splashScreen.setAlignment( 1 );
      }
      catch ( Exception e )
      {
      }

      App.getDisplay().setCurrent( splashScreen );

      // The slow setup runs on its own thread so that startApp returns while the splash stays on
      // screen.
      Thread th = new Thread( this );
      th.start();
    }
  }

  public final void quit()
  {
    saveAndCleanup();
    notifyDestroyed();
  }

  /**
   * Returns the UTF string stored in userid.dat. It returns defaultValue when the file is absent
   * and null on any error. A null or blank result becomes null and sets userIdMissing.
   */
  private String loadUserId( String defaultValue )
  {
    FileConnection fc = null;
    DataInputStream dis;
    String result = defaultValue;

    // Reset first so the flag describes only this call.
    userIdMissing = false;
    try
    {
      fc = (FileConnection)Connector.open( AppState.rootPath + "data/" + "userid.dat" );
      if ( fc.exists() )
      {
        dis = fc.openDataInputStream();
        result = dis.readUTF();
        dis.close();
      }
    }
    catch ( Exception e )
    {
      result = null;
      Logger.log( e.getMessage(), false );
    }
    finally
    {
      try
      {
        if ( fc != null )
          fc.close();
      }
      catch ( Exception e )
      {
      }
    }
    if ( ( result == null ) || ( result.trim().length() == 0 ) )
    {
      result = null;
      userIdMissing = true;
    }
    return result;
  }

  /**
   * The list position is recorded before save() so that it is saved. Playback and databases are
   * shut down only after the state is written.
   */
  private void saveAndCleanup()
  {
    AppController controller;
    ListModel list;
    AppState st;

    controller = AppController.getInstance();
    if ( ( list = controller.getCurrentSong() ) != null )
    {
      AppState.lastListName = list.getTitle();
      // Stored one-based so that 0 means "no song"; an index of 4 is saved as 5. run treats 0
      // together with an empty name as nothing to restore.
      AppState.lastListIndex = list.getIndex() + 1;
    }
    else
      AppState.lastListIndex = 0;
    st = new AppState();
    try
    {
      st.save();
    }
    catch ( Exception e )
    {
      Logger.log( "RMS ERROR:" + e.getMessage(), true );
    }
    controller.stopPlayback();
    AppController.getInstance().releaseDatabases();
    String imeic;
    // The id is written only when loadUserId found no stored id during this run and imei is
    // non-empty at exit.
    if ( ( userIdMissing )&&( ( imeic = imei )!=null )&&( imeic.length() > 0 ) )
    {
      FileConnection fc = null;
      DataOutputStream s;
      try
      {
        fc=(FileConnection) Connector.open(AppState.rootPath+"data/"+"userid.dat");
        if (!fc.exists()) fc.create();
        s = fc.openDataOutputStream();
        s.writeUTF( imeic );
        s.close();
      }
      catch(Exception e)
      {
        Logger.log( e.getMessage(), false );
      }
      finally
      {
        try
        {
          if ( fc != null )fc.close();
        }
        catch ( Exception e )
        {
        }
      }
    }
    AppController.getInstance().stop();
    if ( AppState.alarmOn)
      try
      {
        Calendar calendar;
        long delay;

        // milliseconds from now until the alarm time of day, wrapped into the next 24 hours
        delay = ((long)(((calendar = Calendar.getInstance( TimeZone.getDefault() ) ).get( Calendar.HOUR_OF_DAY )*60)+calendar.get( Calendar.MINUTE ))) * 60 * 1000L + calendar.get( Calendar.SECOND ) * 1000L + calendar.get( Calendar.MILLISECOND );
        (calendar = Calendar.getInstance()).setTime( new Date( AppState.alarmTime ) );
        // Worked case: it is 23:30:00.000 now (84600000 ms) and the alarm is set for 07:00
        // (25200000 ms). The difference is -59400000, plus 86400000 gives 27000000, which is 7.5
        // hours. The seconds of the alarm time are ignored.
        if ( (delay = ((long)(((calendar.get( Calendar.HOUR_OF_DAY )*60)+calendar.get( Calendar.MINUTE ))*60*1000))-delay)<0L)
          delay += 86400000L;
        // A difference of exactly zero (alarm time equals now to the millisecond) registers no
        // alarm. Nothing follows this block, so returning here skips no other cleanup.
        if (delay<=0L) return;
        // Registering under this class name lets the platform relaunch this MIDlet at that
        // absolute time.
        PushRegistry.registerAlarm( getClass().getName(), System.currentTimeMillis()+delay);
      }
      catch ( Exception e )
      {
        Logger.log( e.getMessage(), false );
      }
  }

  /**
   * Retrieves an instance of the running application
   */
  public static TTPod getInstance()
  {
    return instance;
  }

  /**
   * Carries out renames listed as "old|new" lines. The one-line _TTPOD_TEMP_OUTPUT file is read
   * first; Rename.dat is then read in full and run from its last line to its first. When
   * renameFile returns a name other than the one asked for, the line "actual|requested" is
   * collected. Both source files are deleted after reading.
   */
  private static void processRenameFiles()
  {
    LyricsSaver lyricsSaver = new LyricsSaver();
    InputStream is;
    String output = "", inst, outst, loc;

    if ( ( is = SkinLoader.openResource( loc = AppState.rootPath + "data/" + "_TTPOD_TEMP_OUTPUT" ) ) != null )
    {
      LineReader reader;
      try
      {
        String ls;
        String[] names;

        reader = new LineReader( new StreamAdapter( is ) );
        ls = reader.readLine();
        reader.close();
        reader = null;
        int n;
        // n must be greater than 0, so a line with no '|' or with an empty old name is skipped. An
        // empty file makes ls null, and the resulting exception is caught below.
        if ( ( n = ls.indexOf( '|' ) ) > 0 )
        {
          inst = ls.substring( 0, n );
          outst = ls.substring( n + 1 );
          // Here renameFile runs before the exists check, so a line is collected only if the old
          // name still exists after the rename attempt.
          if ( ( !inst.equals( outst ) ) && ( !outst.equals( ( names = lyricsSaver.renameFile( inst, outst ) )[ 1 ] ) ) && ( LyricsSaver.exists( inst ) ) )
            output += names[ 1 ] + '|' + outst + "\r\n";
        }
        ls = null;
      }
      catch ( Exception e )
      {
      }
      reader = null;
      LyricsSaver.delete( loc );
    }

    if ( ( is = SkinLoader.openResource( loc = ( AppState.rootPath + "data/" + "Rename.dat" ) ) ) != null )
    {
      LineReader reader;
      String ls;
      String[] names;
      Vector data = new Vector();
      try
      {
        reader = new LineReader( new StreamAdapter( is ) );
        while ( ( inst = reader.readLine() ) != null )
          data.addElement( inst );
        reader.close();
        reader = null;
      }
      catch ( Exception e )
      {
      }
      int sz, n, i;

      sz = data.size();
      // entries are processed from the last line to the first
      for ( i = sz - 1; i >= 0; i-- )
        if ( ( ( n = ( ls = (String)data.elementAt( i ) ).indexOf( '|' ) ) > 0 ) && ( !( inst = ls.substring( 0, n ) ).equals( outst = ls.substring( n + 1 ) ) ) && ( LyricsSaver.exists( inst ) ) && ( !outst.equals( ( names = lyricsSaver.renameFile( inst, outst ) )[ 1 ] ) ) )
          output += names[ 1 ] + '|' + outst + "\r\n";
      LyricsSaver.delete( loc );
    }

    // At this point loc always names Rename.dat, so the collected lines from both sources are
    // written there and tried again on the next start.
    if ( output.length() > 0 )
      LyricsSaver.writeFile( loc, output, false );
  }

  public void run()
  {
    InputStream is = null;
    FileConnection fc = null;
    try
    {
      int len;

      // If the resource reports no available bytes, the same path is reopened as a FileConnection
      // so that fileSize gives the length. If openResource returns null, the exception is caught
      // and no font is loaded.
      if ( ( len = ( is = SkinLoader.openResource( AppState.rootPath + "font/" + "myfont.bin" ) ).available() ) <= 0 )
      {
        is.close();
        fc = (FileConnection)Connector.open( AppState.rootPath + "font/" + "myfont.bin" );
        len = (int)fc.fileSize();
        is = fc.openInputStream();
      }
      // The character map is loaded only when loadFont returns 0. Its length is 3<<13, which is
      // 24576.
      if ( TextFont.loadFont( new DataInputStream( is ), len ) == 0 )
        TextFont.loadMap( SkinLoader.openResource( AppState.rootPath + "font/" + "uc2gb.map" ), 3 << 13 );
    }
    catch ( Exception e )
    {
      System.out.println( e.getMessage() );
    }
    finally
    {
      try
      {
        if ( fc != null )
          fc.close();
        if ( is != null )
          is.close();
      }
      catch ( Exception e2 )
      {
      }
    }
    // The renames are done before the skins, strings and databases read any files.
    processRenameFiles();

    Logger.log( platform = System.getProperty( "microedition.platform" ), false );
    if ( platform == null )
      platform = "";
    // The device type code chooses which vendor property holds the identifier. If it is empty, the
    // generic "IMEI" property is tried next, then the stored id with AppState.UUID as the default.
    switch ( App.getDeviceType() )
    {
      case 1:
        imei = System.getProperty( "com.siemens.IMEI" );
      break;
      case 2:
        if ( ( ( imei = System.getProperty( "com.motorola.IMEI" ) ) == null ) || ( imei.trim().length() == 0 ) )
          imei = System.getProperty( "phone.IMEI" );
      break;
      case 3:
        imei = System.getProperty( "com.nokia.mid.imei" );
      break;
      case 6:
        if ( ( ( imei = System.getProperty( "com.sonyericsson.imei" ) ) == null ) || ( imei.trim().length() == 0 ) )
          imei = System.getProperty( "com.sonyericsson.IMEI" );
      break;
      case 7:
        imei = System.getProperty( "com.samsung.imei" );
      break;
      default:
        imei = null;
      break;
    }
    if ( ( imei == null ) || ( imei.trim().length() == 0 ) )
      imei = System.getProperty( "IMEI" );
    if ( ( imei == null ) || ( imei.trim().length() == 0 ) )
      imei = loadUserId( AppState.UUID );
    Logger.log( imei, false );

    String config = System.getProperty( "microedition.configuration" );
    profileCode = "s1";
    if ( config.endsWith( "1.0" ) )
      profileCode += "1";
    else if ( config.endsWith( "1.1" ) )
      profileCode += "2";
    else
      profileCode += "0";

    String profiles = System.getProperty( "microedition.profiles" );
    if ( profiles.endsWith( "1.0" ) )
      profileCode += "1";
    else if ( profiles.endsWith( "2.0" ) )
      profileCode += "2";
    else if ( profiles.endsWith( "2.1" ) )
      profileCode += "3";
    else
      profileCode += "0";

    // getAppProperty reads the property from the JAD or manifest.
    if ( ( appFlag = getAppProperty( "F" ) ) == null )
      appFlag = "0";

    if ( AppController.equalizerSupported )
      initEqualizer();

    // The chain stops at the first skin that loads: the saved path, then skin<width>x<height>.xml
    // (for example skin240x320.xml), then skin<sizeClass>.xml, default.tsk and skin.xml.
    if ( ( !SkinLoader.loadTheme( AppState.path ) ) && ( !SkinLoader.loadTheme( "resource://skin/default/skin" + screenResolution + ".xml" ) ) && ( !SkinLoader.loadTheme( "resource://skin/default/skin" + screenSizeClass + ".xml" ) ) && ( !SkinLoader.loadTheme( "resource://skin/default.tsk" ) ) && ( !SkinLoader.loadTheme( "resource://skin/default/skin.xml" ) ) )
    {
      Alert alert;

      alert = new Alert( "Ошибка", "Не удается загрузить скин", null, AlertType.ERROR );
      alert.setTimeout( 5000 );
      // With this MIDlet as the listener, dismissing the alert (including when it times out) calls
      // commandAction, which quits. initialized stays false.
      alert.setCommandListener( this );
      App.getDisplay().setCurrent( alert );
      return;
    }
    else
    {
        // If the saved language file fails to load, the built-in rus.lng is used.
        if (!Strings.load( AppState.languagePath ))
            Strings.load( "resource://lang/rus.lng" );
        Menus.init ();
        AppController.getInstance ().loadDatabases();
        // When there is nothing to restore, flags is cleared. This makes bit 0 clear, so the scan
        // prompt below is offered.
        if ((AppState.lastListIndex==0)&&((AppState.lastListName==null)||(AppState.lastListName.trim().length()==0)))
            AppState.flags=0;
        else
            AppController.getInstance ().restoreLastSong ();
        App.getDisplay().setDisplayMode(AppState.skinType);
        AppController.getInstance ().showPanelIndex (AppState.panelIndex, true);
        if (splashScreen!=null)
        {
            splashScreen.setImage((Image)null);
            splashScreen=null;
        }
        AppController.getInstance ().setVolume (AppState.volume);
        AppController.getInstance().start ();
        // Bit 0 of flags marks that first-run handling is done. While it is clear, a scan is
        // offered if the current list is empty, and autoplay is skipped on that start.
        if ((AppState.flags&1)==0)
        {
            if ((AppController.getInstance().getCurrentSong ()==null)||(AppController.getInstance ().getCurrentSong ().size ()<=0))
                AppController.getInstance ().confirmScan ();
            AppState.flags|=1;
        }
        else
            if (AppState.autoPlay)
                AppController.getInstance ().playCurrent ();
        // -1 tells setTimes that the alarm or auto-stop timer is off.
        AppController.getInstance ().setTimes ((AppState.alarmOn?AppState.alarmTime:-1),(AppState.autoStopOn?AppState.timerTime:-1));
        initialized = true;
    }
  }

  /**
   * Applies the saved equalizer state to the global EqualizerControl. A positive equalizerPreset
   * is a 1-based device preset index, a negative one selects a user band set, and 0 reapplies slot
   * 0. A MIDI player is realized and prefetched while the levels are set, then closed.
   */
  private void initEqualizer()
  {
    EqualizerControl eq = (EqualizerControl)GlobalManager.getControl( "javax.microedition.amms.control.audioeffect.EqualizerControl" );

    EffectControl effectControl;
    int num, i, presets;
    Player player=null;

    effectControl = ( EffectControl)eq;
    if (eq!=null)
    {
      effectControl.setEnabled( true );
      EqualizerWidget.equalizer=eq;
      Menus.presetNames= effectControl.getPresetNames();
      effectControl.setEnforced( true );
      num = eq.getNumberOfBands();
      try
      {
        player = Manager.createPlayer( getClass().getResourceAsStream( "/sample.mid" ), "audio/midi" );
        player.realize();
        player.prefetch();
      }
      catch ( Exception ex )
      {
        Logger.log( "CAN NOT CREATE:"+ex.getMessage(), false );
      }
      if (AppState.equalizerPreset!=0)
      {
        // positive values select a device preset, negative ones a user band set; a device preset
        // the equalizer lacks falls back to the levels last in effect, slot 0
        presets=AppState.equalizerPreset<0?-AppState.equalizerPreset:0;
        if (AppState.equalizerPreset>0)
        {
          // For example, preset 2 selects presetNames[1]. A preset beyond the list falls through
          // to band slot 0.
          if ((Menus.presetNames!=null)&&(AppState.equalizerPreset<=Menus.presetNames.length))
            effectControl.setPreset( Menus.presetNames[AppState.equalizerPreset-1] );
          else
          {
            if ((AppState.equalizerBands!=null)&&(presets<AppState.equalizerBands.length))
            {
              if (AppState.equalizerBands[presets]!=null)
                for (i=0;i<num;i++)
                  eq.setBandLevel(i<AppState.equalizerBands[presets].length?AppState.equalizerBands[presets][i]:0,i);
              else
                AppState.equalizerBands[presets]=new int[num];
            }
          }
        }
        else
        {
          if ((AppState.equalizerBands!=null)&&(presets< AppState.equalizerBands.length))
          {
            if (AppState.equalizerBands[presets]!=null)
              for (i=0;i<num;i++)
                eq.setBandLevel(i<AppState.equalizerBands[presets].length?AppState.equalizerBands[presets][i]:0,i);
            else
              AppState.equalizerBands[presets]=new int[num];
          }
        }
        // Slot 0 is overwritten with the levels read back from the equalizer, so it always holds
        // the settings last in effect.
        AppState.equalizerBands[0]=new int[num];
        for (i=0;i<num;i++) AppState.equalizerBands[0][i]=eq.getBandLevel(i);
      }
      else
      {
        if ((AppState.equalizerBands[0]==null))
          AppState.equalizerBands[0]=new int[num];
        for (i=0;i<num;i++)
          eq.setBandLevel(i<AppState.equalizerBands[0].length?AppState.equalizerBands[0][i]:0,i);
      }
      effectControl.setEnabled( true );
      try
      {
        // If createPlayer failed, player is null; the resulting exception is caught and logged.
        player.close();
      }
      catch ( Exception e )
      {
        Logger.log( e.getMessage(), true );
      }
    }
  }

  /**
   * Every command quits the application. In this file the only listener registration is the
   * skin-failure alert.
   */
  public void commandAction( Command c, Displayable s )
  {
    quit();
  }

  public static String buildStatsQuery()
  {
    // Depends on run having set imei, platform, appFlag and profileCode. Each value is
    // URL-encoded, and imsi is always sent empty.
    return "&uid="+TextWrapper.urlEncode(imei)+"&mid="+ TextWrapper.urlEncode(platform )+"&v=v"+TextWrapper.urlEncode(TextWrapper.decode(versionPartA))+"%2E"+TextWrapper.urlEncode(TextWrapper.decode(versionPartB))+"&f=f"+TextWrapper.urlEncode(appFlag)+"&s="+ TextWrapper.urlEncode(profileCode )+"&imsi=";
  }

  public static void refreshLights()
  {
    // Restarts the light countdown at AppState.lightTimeout and sets the lights to the saved
    // level. It does nothing unless startApp enabled lights.
    if (AppController.lightsEnabled){AppController.lightCountdown=AppState.lightTimeout;DeviceControl.setLights(0,AppState.lightLevel);}
  }

}

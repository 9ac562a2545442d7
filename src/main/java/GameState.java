/*
 * Holds the game's shared state in static fields, together with the routines that act on it. These
 * routines load binary map files, turn map cell codes into tiled layers and sprites, generate
 * random maps, judge mission goals, keep scores, saves, options and key bindings in record stores,
 * play MIDI music and draw text with a bitmap font and inline markup. A level is set up in a fixed
 * order. loadMap, called directly or through buildLevel or buildLevelFromBytes, fills cellCodes
 * and the header fields; the build step makes empty layers and collections; resetLevel lays
 * cellCodes out and then sets it to null, so each resetLevel needs a fresh loadMap before it. Most
 * methods use game, midlet or canvas without a null check, so those must be set first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every member is static, so the class works as one global record; many methods write both into
 * these fields and into the GameLoop held in game.
 */
public final class GameState {
    /**
     * One shared generator behind randomInRange; every random floor variant, wall, tower argument
     * and message choice in this class draws from it in call order.
     */
    private static Random random = new Random();

    public static boolean activeNetworkMode = false;

    public static int appState = 1;
    public static int savedHealth = 0;
    public static int savedExperience = 0;
    public static int savedMaxEnergy = 0;
    public static int savedEnergy = 0;
    public static int savedMoney = 0;
    /**
     * Fixed at 24 slots, like startItems, startUpgrades and savedUpgrades; nothing in this class
     * assigns a new array to any of them.
     */
    public static char[] savedItems = new char[24];
    /**
     * Starts as an empty array, so reading any element fails until a longer array is assigned.
     */
    public static char[] secondaryBuffer = new char[0];
    public static int savedRank = 0;
    public static int savedStrength = 0;
    public static int savedAccuracy = 0;
    public static int savedMaxArmor = 0;
    public static int savedSelectedItem = 1;
    public static int savedLastWeapon = 1;
    public static int speedY = 1;
    public static int savedAllyQuota1 = 0;
    public static int savedAllyQuota2 = 0;
    public static int savedAllyQuota3 = 0;
    public static int startHealth = 0;
    public static int startScore = 0;
    public static int startExperience = 0;
    public static int startMaxEnergy = 0;
    public static int startEnergy = 0;
    public static int startMoney = 0;
    public static char[] startItems = new char[24];
    public static char[] startUpgrades = new char[24];
    public static int startRank = 0;
    public static int startStrength = 0;
    public static int startAccuracy = 0;
    public static int startArmor = 0;
    public static int startMaxArmor = 0;
    public static int startSelectedItem = 1;
    public static int startLastWeapon = 1;
    public static int startLastItem = 1;
    public static int startAllyQuota1 = 0;
    public static int startAllyQuota2 = 0;
    public static int startAllyQuota3 = 0;

    // Default key codes for the numeric keypad ('4', '6', '8', '2', '5')
    public static int keyLeft = 52;
    public static int keyRight = 54;
    public static int keyDown = 56;
    public static int keyUp = 50;
    public static int keyFire = 53;

    // Default key codes for the navigation and soft keys
    public static int keyNavLeft = -3;
    public static int keyNavRight = -4;
    public static int keyNavUp = -1;
    public static int keyNavDown = -2;
    public static int keyNavFire = -5;
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;

    // -10000 marks an unset position
    public static int pointer1x = -10000;
    public static int pointer1y = -10000;
    public static int pointer2x = -10000;
    public static int pointer2y = -10000;
    public static int pointer3x = -10000;
    public static int pointer3y = -10000;

    /**
     * A second set of key codes in the same scheme as the defaults above: negative numbers are
     * device codes for navigation and soft keys, and non-negative ones are keypad character codes.
     */
    public static int configNavRight = -4;
    public static int configNavFire = -5;
    public static int configSoftLeft = -6;
    /**
     * Keypad keys are stored as the character's code, as MIDP Canvas reports them: 52 is '4', 54
     * '6', 50 '2', 56 '8', 53 '5', 49 '1', 51 '3', 55 '7', 57 '9', 48 '0', 42 '*' and 35 '#'.
     */
    public static int gameKeyLeft = 52;
    public static int gameKeyRight = 54;
    public static int gameKeyUp = 50;
    public static int gameKeyDown = 56;
    public static int gameKeyFire = 53;
    public static int gameKeyOne = 49;
    public static int gameKeyThree = 51;
    public static int gameKeySeven = 55;
    public static int gameKeyNine = 57;
    public static int keyCodeThree = 51;
    public static int keyCodeStar = 42;
    public static int keyCodePound = 35;
    public static int keyCodeZero = 48;
    public static int keyCodeSix = 54;
    public static int keyCodeFive = 53;
    public static int keyCodeOne = 49;

    /**
     * These images and sprites start as null. loadFontImages, loadMenuImages and loadImages fill
     * the ones they use, each one skipping or replacing according to its own null checks.
     */
    public static Image splashImage = null;
    public static Image tileImage = null;
    public static Sprite tileSprite = null;
    public static Image fontImage = null;
    public static Image iconsImage = null;
    public static Image menuImage = null;
    public static Image panelImage = null;
    public static Image explosionImage = null;
    public static Sprite explosionSprite = null;
    public static Image wallsImage = null;
    public static Sprite bulletSprite = null;
    /**
     * Shared handle for the int and boolean record helpers. openRecordStore assigns it and
     * closeRecordStore closes it, so each helper call opens and closes a store around a single
     * read or write.
     */
    public static RecordStore recordStore;

    /**
     * 56 track names, indexed by level through levelMusic. Names repeat, so several levels share
     * one track, and an index of 56 or more throws ArrayIndexOutOfBoundsException.
     */
    public static String[] levelMusicFiles = new String[]{
            "level1.mid", "level2.mid", "level3.mid", "level4.mid", "level5.mid", "level2.mid", "level3.mid", "level1.mid", "level2.mid", "level3.mid",
            "level4.mid", "level5.mid", "level2.mid", "level3.mid", "level1.mid", "level2.mid", "level3.mid", "level4.mid", "level5.mid", "level3.mid",
            "level3.mid", "level1.mid", "level2.mid", "level3.mid", "level4.mid", "level1.mid", "level5.mid", "level3.mid", "level1.mid", "level2.mid",
            "level3.mid", "level4.mid", "level5.mid", "level2.mid", "level3.mid", "level1.mid", "level2.mid", "level3.mid", "level4.mid", "level5.mid",
            "level2.mid", "level3.mid", "level1.mid", "level2.mid", "level3.mid", "level4.mid", "level5.mid", "level3.mid", "level3.mid", "level1.mid",
            "level2.mid", "level3.mid", "level4.mid", "level1.mid", "level5.mid", "level3.mid"
    };

    /**
     * Name of the track that playMusic last started, or "" after stopMusic; playMusic compares it
     * by reference, not with equals.
     */
    public static String currentMusic = null;

    public static int[] currentMap;
    public static boolean firstLaunch = true;
    /**
     * Map size in 20-pixel cells. loadMap sets it from header bytes 1 and 2, its blank branch and
     * setMapSize set it directly, and generateLevel resets it to defaultColumns and defaultRows.
     */
    public static int mapColumns = 20;
    public static int mapRows = 20;
    public static int defaultColumns = 18;
    public static int defaultRows = 18;
    /**
     * Nominal screen size in pixels; the drawing methods in this class take sizes as arguments or
     * from canvas rather than reading these.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    /**
     * drawMenuCursor reads this: below 4 nothing is drawn, from 4 to 64 it uses frame 3 (narrow)
     * or 1 (wide), and above 64 it uses frame 2 (narrow) or 0 (wide).
     */
    public static int screenOffset = 0;
    public static char selectedItem = 0;
    public static char menuState;
    public static char gameMode = 0;
    public static char difficulty = 0;
    public static char country = 0;
    public static char campaignStage = 0;
    public static char missionIndex = 0;
    public static char weaponIndex = 0;
    public static char engineLevel = 0;
    public static char gunLevel = 0;
    public static char pauseState = 0;
    public static char dialogState = 0;
    public static char messageState = 0;
    public static char bonusState = 0;
    public static char flagCount = 0;
    public static char flagsTaken = 0;
    /**
     * Plain flags; playMusic checks soundOn, declared further down, rather than either of these.
     */
    public static boolean musicEnabled = true;
    /**
     * A volume step starting at 5; setMusicVolume is given the separate musicVolume value on the 0
     * to 100 scale.
     */
    public static char volumeLevel = 5;
    public static boolean soundEnabled = true;
    public static boolean gameStarted = false;
    public static char unlockedLevel = 1;
    public static char currentStage = 1;
    public static char enemySpawnCount = 0;
    public static char shotCount = 0;
    public static char hitCount = 0;
    public static char bonusCount = 0;
    public static char deathCount = 0;
    public static int highScore = 0;
    public static boolean registered = false;
    public static char ammoShells = 0;
    public static char ammoRockets = 0;
    public static char ammoMines = 0;
    public static char ammoBombs = 0;
    public static char repairKits = 0;
    public static char speedUpgrade = 0;
    public static char armorUpgrade = 0;
    public static char cannonUpgrade = 0;
    public static char radarUpgrade = 0;
    public static char fuelUpgrade = 0;
    public static char medals = 0;
    /**
     * References to the running screens and the MIDlet. midlet's class is used to reach resources,
     * so readResource, resourceChecksum, playMusic and loadBulletSound need it set.
     */
    public static Workshop workshop = null;
    public static MainCanvas mainCanvas = null;
    /**
     * volatile, so a reference written on one thread is seen by other threads without locking.
     */
    public static volatile tanksMidlet midlet = null;
    public static volatile Display display = null;
    public static PinCanvas pinCanvas = null;
    public static ResourceLoader resourceLoader = null;
    public static boolean connected = false;
    public static int retryCount = 2;
    /**
     * The only music Player. playMusic replaces it, stopMusic stops, closes and nulls it, and the
     * three music methods are synchronized on the class so these steps do not interleave.
     */
    public static Player musicPlayer;
    /**
     * The text fields below use drawText's markup. '~' ends a line; '#' followed by r, t or w
     * switches style; '#' followed by f, m, s or d draws an icon, a line or a logo; '#' followed
     * by a digit or key symbol draws a two-frame key glyph; '^' followed by a character draws an
     * icon frame; and one leading '_' is dropped. Bracketed tokens such as [X] and [M] are filled
     * in by replaceStringToken.
     */
    public static String captionText = "";
    public static String networkKeyText = "";
    /**
     * Cyrillic menu texts. drawText maps most of U+0410 to U+044F, plus U+0401 and U+0451, to its
     * own glyph numbers; any character it does not list draws glyph 71.
     */
    public static String changeCountryText = "Сменить страну";
    public static String startGameText = "Начать игру";
    public static String onlineLevelsText = "Онлайн уровни!";
    public static String gameModeText = "Игра вдвоём";
    public static String loadGameText = "Загрузить игру";
    public static String saveGameText = "Сохранить игру";
    public static String settingsText = "Настройки";
    public static String helpText = "Помощь";
    public static String aboutGameText = "Об игре";
    public static String exitText = "Выход";
    public static String letsGoText = "Поехали!";
    public static String continueText = "Продолжить";
    public static String exitToMainMenuText = "Выйти в глав. меню";
    public static String yesText = "Да";
    public static String noText = "Нет";
    public static String soundOnText = "Музыка: Вкл";
    public static String soundOffText = "Музыка: Выкл";
    public static String emptySlotText = "Пустая ячейка";
    public static String saveSlotText = "";
    public static String pauseText = "";
    public static String levelText = "";
    public static String scoreText = "";
    public static String livesText = "";
    public static String ammoText = "";
    public static String timeText = "";
    public static String createGameText = "Создать игру";
    public static String joinGameText = "Подключиться к игре";
    public static String missionCompleteText = "Миссия выполнена!";
    public static String tankCapturedText = "Ваш танк был захвачен!";
    public static String missionFailedText = "Миссия провалена!";
    public static String gameOverText = "";
    public static String resetSettingsText = "Сбросить настройки";
    public static String sendToFriendText = "Отправить другу";
    public static String startCampaignText = "Начать кампанию";
    public static String campaignText = "";
    public static String bestResultsText = "Лучшие результаты:";
    public static String recordsText = "Рекорды";
    public static String registrationText = "";
    public static String resetSettingsWarningText = "Будут сброшены настройки. Регистрация (если есть) останется в действии.";
    public static String sendSmsText = "Отправить SMS";
    public static String enterKeyText = "Ввести ключ";
    public static String smsPriceText = "";
    public static String smsInfoText = "";
    public static String quitGameQuestionText = "Закончить игру?";
    public static String retryQuestionText = "Повторить попытку?";
    public static String goToWorkshopText = "Перейти в мастерскую";
    public static String backToWorkshopText = "Назад в мастерскую";
    public static String workshopText = "";
    public static String backText = "Назад";
    public static String enterPhoneNumberText = "Ввести тел. номер";
    public static String connectingText = "";
    public static String noGamesFoundText = "Игры не найдены";
    public static String waitingForConnectionText = "Жду подключения...";
    public static String searchingGamesText = "Ищу игры...";
    public static String enterPhoneNumberPromptText = "Введите номер телефона, на который будет отправлено сообщение:";
    public static String enterRegistrationKeyPromptText = "Введите полученный ключ регистрации:";
    public static String generalControlsTitle = "1. Общее управление:";
    public static String controlsUpText = "Вверх";
    public static String controlsDownText = "Вниз";
    public static String controlsLeftText = "Влево";
    public static String controlsRightText = "Вправо";
    public static String controlsFireText = "Огонь";
    public static String leftSoftKeyText = "Левая софт";
    public static String rightSoftKeyText = "Правая софт";
    public static String inGameControlsTitle = "2. Во время игры:";
    public static String inGameWorkshopText = "Мастерская";
    public static String inGameInfoText = "Инфо";
    public static String inGameRadarText = "Радар";
    public static String previousWeaponText = "Пред. оружие";
    public static String nextWeaponText = "След. оружие";
    public static String reverseText = "Задний ход";
    public static String workshopControlsTitle = "3. В мастерской:";
    public static String workshopBuyText = "Купить";
    public static String workshopDescribeText = "Описание";
    public static String quickExitText = "Быстр. выход";
    public static String configureKeysText = "Настроить кнопки";
    public static String registrationThanksText = "Благодарим вас за регистрацию! Приятной игры!";
    public static String invalidKeyText = "Неверный ключ. Обратитесь за помощью на сайт www.game-support.example";
    public static String flagCapturedText = "Вы захватили флаг! Возвращайтесь на базу!";
    public static String flagsSearchText = "Отлично! Ищем остальные флаги!";
    public static String flagOursText = "Флаг наш! Покажем фашистам!";
    public static String nextFlagText = "Ищем следующий флаг!";
    public static String flagLostText = "Флаг был утерян!";
    public static String waitForBomberText = "Ждите бомбардировщик!";
    public static String statusText = "";

    /**
     * Показывается в диалоге регистрации
     */
    public static String registrationPromptText =
            "#f Регистрация нужна для того, чтобы играть дальше пятой миссии (не " +
            "будем хвастать, но всего в игре 40 отборнейших миссий, " +
            "доступ к которым вы получаете сразу после регистрации). ~" +
            "~Если вы - гражданин #w[N], #rто получить ключ к игре можно так: " +
            "~~#m Выбрать ниже пункт меню 'Отправить SMS'. " +
            "~~#m Либо, второй способ: отправить SMS вручную (можно даже с телефона " +
            "друга, с его ведома, конечно) на номер #w[X] #rс текстом: " +
            "~~#w[Y] ~~#rВ обоих случаях стоимость SMS - [P]. " +
            "Сразу же после отправки вам вернётся SMS с ключом регистрации " +
            "(который подойдёт именно к вашей копии игры). [M] ~" +
            "Ключ нужно ввести ниже: ~~#s";

    /**
     * A plain title with no markup, so drawText draws it as words separated by 5-pixel spaces.
     */
    public static String otherKingdomTitle = "Другое королевство";

    // Нужно чтобы мы узнали, где именно вы находитесь.
    public static String locationInfoText =
            "#f Для того, чтобы мы рассказали вам, как тут у нас всё работает, " +
            "нам нужно знать, где именно вы находитесь: ~";

    /**
     * loadLevel replaces the [M] token here with introText, after first replacing introText's [X]
     * with pendingText, and stores the result in emptyText; nothing in this class replaces [WEB].
     */
    public static String countrySearchText =
            "#f Что-ж, если нужной страны не нашлось в списке, " +
            "можно попробовать выбрать страну, где у вас есть друзья, и " +
            "попросить их отправить SMS (после выбора страны будет подробно " +
            "написано что нужно отправить, и сколько это будет стоить). [M] ~~" +
            "Либо попробуйте скачать новую версию игры, где могут быть новые " +
            "страны по ссылке #w[WEB] ~~#rМы постепенно захватываем новые " +
            "территории, так что может быть и ваша страна уже под контролем Танчиков! " +
            "(По крайней мере, в ближайших планах у нас были Европа и СНГ). ~" +
            "~Если что-то всё-же вдруг не получается, вы всегда можете написать " +
            "нам письмо на support@game.example ~~#s";

    /**
     * Despite its value, loadLevel overwrites this with countrySearchText after token replacement.
     */
    public static String emptyText = "";

    /**
     * The three purchase texts share the [N], [X] and [P] tokens, and the second also has [Y]. The
     * replace*Token methods change only the first occurrence of a token and do nothing when it
     * sits at index 0.
     */
    public static String coinsPurchaseText =
            "#m Если вы - счастливый житель [N], то вы можете получить" +
            "#w [X] монет #rза SMS стоимостью в [P]. " +
            "Монеты добавятся к вашему счёту сразу после отправки SMS.";

    public static String goldCoinsPurchaseText =
            "#m Если вы - счастливый гражданин [N], то вы можете получить" +
            "#w [X] отборных золотых монет #rи#w [Y] звезд #rза SMS стоимостью в [P]. " +
            "Монеты и звезды добавятся к вашему счёту сразу после отправки SMS.";

    public static String starsPurchaseText =
            "#m Если вы - счастливый гражданин [N], то вы можете получить" +
            "#w [X] звезд #rза SMS стоимостью в [P]. " +
            "Звезды добавятся к вашему счёту сразу после отправки SMS.";

    public static String balanceToppedUpText =
            "#m Ваш игровой счёт пополнен. Желаем приятно провести время, " +
            "и установить новый рекорд!";

    public static String getCoinsLabel = "Получить монеты";
    public static String getStarsLabel = "Получить звёзды";


    /**
     * Plain text with no markup or tokens.
     */
    public static String returnToBaseText =
            "Для входа в мастерскую необходимо вернуться на базу!";

    /**
     * Starts with '#f', so drawText puts icon frame 1 first and moves 19 pixels right; '#s' at the
     * end draws the horizontal line image centred on the area.
     */
    public static String aboutCompanyText =
            "#f В данный момент наша компания работает над MMORPG Танчики, " +
            "и над возможностью игры через Buetooth. ~~" +
            "#wЗайдите на наш сайт www.game.example и проверьте, появилась ли " +
            "новая версия Танчиков-онлайн! ~~#s";

    public static String inviteFriendText =
            "#f В этом разделе вы можете отправить своему другу бесплатную ссылку на игру ([WEB]) " +
            "с помощью обычной SMS по тарифу вашего оператора. " +
            "~~Поднимите друзьям настроение! Они будут вам признательны. Нет, правда! ~~#s";
	
	/**
	 * Key names are written as two-character codes that drawText turns into two-frame key glyphs
	 * of 7 pixels each: '#1' draws glyphs 160 and 161, '#L' draws 142 and 143, and '##' draws 156
	 * and 157. Each section opens with '#f' and '#w' for style 0, and the body switches to style 1
	 * with '#r'.
	 */
	public static String controlsHelpText =
		"#f #w" + "Управление." + "#r" + 
		" ~" + "По умолчанию (если не изменено в настройках): ~" + 
		"#1 или #L (левая софт-клавиша) - выход в меню во время игры," +
			" либо отмена выбора оружия," +
			" ~" + "#J - управление танком," +
			" ~" + "#* и ## - выбор вооружения," +
			" ~" + "#0 - задний ход," +
			" ~" + "#7 - вход в мастерскую, если танк находится на базе;" +
			" иначе - быстрый ремонт танка (если есть ремкомплект)," +
			" ~" + "#9 - переключение вариантов отображения информации," +
			" ~" + "#3 - включение радара (если установлен)." +
			" ~~" +
		"#f #w" + "Смена управления." + "#r" +
			" ~" + "Если в игре неверно работают софт-клавиши, или, например, не работает джойстик -" + 
			" можно настроить управление в меню настроек." +
			" ~" + "На каждое действие в игре можно назначить 2 разные клавиши. Для этого выберите нужное действие," + 
			" и нажмите #5, а затем желаемую клавишу." +
			" ~~" + "Учтите, что новые настройки действуют не только в игре, но и в меню. Поэтому, если вы ошиблись в настройках -" + 
			" всегда можно использовать цифры #2 #5 #8 для передвижения по меню, или выполнить сброс настроек." +
			" ~~" + 
		"#f #w" + "Игра." + "#r" + 
			" ~" + "В разных миссиях будет предложено выполнить различные задания. Попутно уничтожая вражескую технику" + 
			" вы зарабатываете #w" + "монеты" + "#r" + " <, которые можно потратить в мастерской (чем мощнее вражеская техника," +
			" тем больше монет вы за ее уничтожение получаете). В конце каждой миссии вы получаете +5% к заработанной сумме." +
			" Этот процент можно увеличить в мастерской." +
			" ~~" +
		"#f #w" + "В мастерской." + "#r" + 
			" ~" + "#> или #R - купить вооружение, ~" +
			"#F - описание выбранного вооружения." +
			" ~~" +
		"#f #w" + "Мастерская." + "#r" + 
			" ~" + "Здесь на заработанные монеты можно модернизировать танк, покупая новое оружие." +
			" Для покупки некоторых типов оружия надо провести исследования," +
			" используя #w" + "звёзды" + "#r" + " *, собранные во время игры." +
			" ~" + "Учтите, чем больший остаток монет у вас будет после модернизации танка," +
			" тем больший процент вы получите в конце следующей миссии. Старайтесь экономить." +
			" ~~" +
		"В мастерскую можно попасть между уровнями, а также во время игры вернувшись на базу (желтый квадрат)" + 
		" и выбрав в меню пункт 'Мастерская', либо нажав клавишу #7." +
		" ~~" +
		"#s" + 
		"~Старайтесь читать советы между уровнями. Этим вы не оставите шансов неприятелю!" +
		" ~~" + 
		"#s";
		
	/**
	 * Plain Latin text; drawText maps 'A' to 'Z' to glyphs 90 to 115 and 'a' to 'z' to 116 to 141.
	 */
	public static String promoText = "Igrayu seichas v Tanchiki na mobile. Skachivay " +
			"besplatno otsyuda: [WAP]" ;
		
	// заголовки разделов
	public static String levelsLabel = "Свеженькие уровни:";
	
	// пустая строка
	public static String onlinePageText = "";
	
	// текст, отображаемый во время загрузки
	public static String loadingText = "Идёт загрузка... Relax_:) ~" + "#t" + "Трафик: [C] ~~#r^c";
	
	// сообщения об ошибках
	public static String connectionErrorText = "^j" + "Ошибочка соединения. ";
	/**
	 * drawText strips one leading '_' before layout, so the line does not start with a 5-pixel
	 * gap.
	 */
	public static String gprsErrorText = "_" + "Проверьте, настроен ли GPRS-интернет у вас, или попробуйте подключиться немного позже.";
		
	// пункты меню
	public static String retryMenuItem = "^s" + " Попробуем ещё раз|a|main|0";
	/**
	 * drawText draws only the part before the first '|'. '^t' paints icon frame 31 and advances 14
	 * pixels, as '^s' above paints frame 30.
	 */
	public static String backMenuItem = "^t" + " Назад|a|online_exit|0";
	
	/**
	 * Plain label text for the online section.
	 */
	public static String exitOnlineLabel = "Выйти из Online";

	// обменник
	public static String exchangeItemLabel = "Обменный пункт";
	
	// категории
	public static String baseWeaponLabel = "Базовое вооружение";
	/**
	 * Category labels, plain Cyrillic text with no markup.
	 */
	public static String alliedTanksLabel = "Танки-союзники";
	public static String extraWeaponLabel = "Доп. вооружение";
	public static String protectionLabel = "Защита";
	public static String repairLabel = "Ремонт";
	public static String otherLabel = "Прочее";
	public static String researchLabel = "Исследования";
	
	/**
	 * '_' advances 5 pixels like a space. '#r' switches to style 1 first, so the '#*' key glyphs
	 * 154 and 155 are drawn without the red box that style 0 puts behind them.
	 */
	public static String notDamagedMessage = "Объект не повреждён. Отмена:_#r" + "#*";
	public static String notRepairableMessage = "Вражеский объект не подлежит ремонту. Отмена:_#r" + "#*";
	public static String repairNotFoundMessage = "Объект для ремонта не найден. Отмена:_#r" + "#*";
	
	public static String priceLabel = "Цена:";
	/**
	 * '~' forces a line break in drawText.
	 */
	public static String missionDoneSoftKeyMessage = "Миссия выполнена! ~Жмите правую софт-кнопку.";
	public static String missionDoneMessage = "Миссия выполнена! ~Вы молодец :)";
	public static String missionLabel = "Миссия";
    public static boolean isActive = false;

    public static int savedScore = 0;
    public static String unsupportedMapText = "";
    /**
     * 19 entries, and entry 0 is the empty-slot text. drawText advances 5 pixels for each '_', as
     * it does for a space.
     */
    public static String[] weaponDescriptions = new String[]{
            "Чёрт! Здесь пусто!",
            "Снаряды - 30_зарядов.",
            "Плазма - 20_зарядов.",
            "Двойная плазма - 20_зарядов.",
            "Двойные снаряды - 20_зарядов.",
            "Бронебойные обычные - 10_зарядов.",
            "Бронебойные усиленные - 10_зарядов.",
            "Мины слабые - 10_штук.",
            "Мины мощные - 5_штук.",
            "Динамит первого типа - 3_штуки.",
            "Динамит второго типа - 3_штуки.",
            "Динамит третьего типа - 1_штука.",
            "Артиллерия - 5_штук.",
            "Ракеты управляемые - 2_штуки.",
            "Боеголовки - 2_штуки.",
            "Поддержка с воздуха - 1_штука.",
            "Союзник - 1_штука.",
            "Силовое поле - 3_единицы.",
            "Временная броня - 1_единица."
    };
    public static String retryText = "Ещё_раз.";
    /**
     * '#d' makes drawText load the logo image once, draw it centred on the area and move down by
     * its height less 10; each '#s' draws the horizontal line image.
     */
    public static String creditsText = "#rExampleSoft (c) 2008 ~#tdistributer: X ~~#s ~#wproduced by: ~#rDoe John ~~#wdirected by: ~#rRoe Jane ~jane@studio-two.example ~~#wprogrammed by: ~#rSmith Alex ~Roe Jane ~~#wmusic & sound by: ~~#d ~#rwww.composer.example ~~#wart & animation by: ~#rRoe Jane ~~#wdocument coordinator: ~#rBrown Max ~Green Kate ~~#wlevel designers: ~#rRoe Jane ~Smith Alex ~White Paul ~~#wfonts used: ~#rWebCondensedC by ~Sam Black ~~#wdistributer: ~#rX ~~#s ~~Please, visit our web-site for new versions: ~#wwww.studio-one.example ~www.studio-two.example ~wap.studio-two.example ~~#re-mail: HQ@studio-one.example ~~#s ~~ExampleSoft (c) 2008 ~All rights reserved. ~#wexamplesoft.example ~~~";
    public static String playerName = "";
    public static String serverUrl = "";
    public static String ratingText = "";
    /**
     * loadMap compares header byte 0 with this; a larger byte replaces the mission briefing with
     * unsupportedMapText.
     */
    public static int mapFormatVersion = 1;
    public static String pendingText = "";
    public static int kills = 0;

    public static int difficulty2 = 3;
    public static boolean isPaused = false;

    /**
     * Passed to VolumeControl.setLevel, whose scale is 0 to 100.
     */
    public static int musicVolume = 100;
    public static String languageCode = "";
    /**
     * Set by each loadMap from the header check value; while it is true, resetLevel skips
     * Explosion2.create for object codes 31 to 39.
     */
    public static boolean badMapChecksum = false;
    public static int trafficBytes = 0;
    public static boolean vibrationEnabled = true;

    /**
     * playMusic starts a track only while this is true, and it starts false.
     */
    public static boolean soundOn = false;
    public static boolean isNetworkBusy = false;
    public static boolean frameSkipEnabled = true;
    /**
     * Vertical step that drawText adds at each line break; while it is 0, every wrapped line is
     * drawn at the same y.
     */
    public static int lineHeight = 0;
    public static int menuRowHeight = 0;
    public static boolean skipLocked = true;

    public static int elapsedSeconds = 0;

    public static int maxLevel = 7;
    public static SmsHandler levelLoader = null;

    public static IntroScene introScene = null;
    /**
     * Pixel target for the next air strike. checkPlayerState writes it from a bomber target cell
     * times 20, or from the player's position.
     */
    public static int airStrikeX = 0, airStrikeY = 0;
    /**
     * The images from here to minesImage are loaded together by loadImages, which takes a non-null
     * groundImage as a sign that loading has already happened.
     */
    public static Image groundImage;
    public static Image lightTankImage;
    public static Image heavyTankImage;
    public static Image bulletsImage;
    public static Image explosionBigImage;
    public static Image explosionSmallImage;
    public static Image plasmaExplosionImage;
    public static Image ringsImage;
    public static Image spikesImage;
    public static Image powerUpsImage;
    public static Image hudPanelImage;
    public static Image panelHealthImage;
    public static Image panelDigitsImage;
    public static Image turretImage;
    public static Image introFadeoutImage;
    public static Image buildingsImage;
    public static Image buttonImage = null;
    public static Image frameImage = null;
    public static Image healthYellowImage = null;
    /**
     * healthSprite, digitSprite and fadeSprite are built in loadImages; drawNumber also builds
     * digitSprite if it is still null.
     */
    public static Sprite healthSprite;
    public static Sprite digitSprite;
    public static Sprite fadeSprite;
    public static Image minesImage;
    /**
     * Three layers of equal size, made by buildLevel or buildLevelFromBytes with 20-pixel cells:
     * floor tiles from groundImage, walls from wallsImage and spikes from spikesImage. Tile 0 is
     * an empty cell.
     */
    public static TiledLayer floorLayer;
    public static TiledLayer wallLayer;
    public static TiledLayer spikesLayer;
    /**
     * Draws the three layers and every sprite inserted by resetLevel and generateLevel; index 0 is
     * the front.
     */
    public static LayerManager layerManager;
    /**
     * Each build call creates new collections here; resetLevel empties units, powerUps, bombs,
     * explosionEffects and spawnPoints instead of replacing them.
     */
    public static Vector units;
    public static Vector explosionEffects;
    public static Vector bombs;
    public static Vector powerUps;
    /**
     * Spawn points as ToggleSprite. resetLevel puts each friendly one at index 0 and appends the
     * enemy ones, so index 0 holds the last friendly spawn found in map order; checkPlayerState
     * treats it as the base for capture goals.
     */
    public static Vector spawnPoints;
    public static Vector removedBombs;
    /**
     * Fixed capacities of 251 mines, 40 towers, 10 goal markers and 20 items per level; each build
     * allocates them again, which drops every earlier entry.
     */
    public static Effects2[] mines;
    public static Tower[] towers;
    /**
     * How resetLevel uses the slots: 0 is the reach target, 3 is the capture target, and flags
     * fill 1, 2, 4, 5, 6 and 7 in that order, with the seventh and any later flag all written to
     * 8. checkPlayerState also uses slots 1, 2 and 4 as bomber triggers. Slot 9 is never assigned
     * in this class.
     */
    public static ToggleSprite[] goalMarkers;
    public static Item[] structures;
    public static int minesPlaced = 0;
    public static int towersPlaced = 0;
    /**
     * Set by loadLevel and saved as record 8 of the options store.
     */
    public static int currentLevel = -1;
    /**
     * loadLevel and loadParams both set this to the number of newline-terminated lines they read.
     */
    public static int frameCounter = 0;
    /**
     * levelNumbers, killTable and levelNames are filled by loadLevel at one index per line of
     * numbers.dat; a file with more lines than an array holds throws
     * ArrayIndexOutOfBoundsException out of loadLevel.
     */
    public static int[] levelNumbers = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] killTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static String[] levelNames = new String[]{"",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            ""};
    /**
     * The title, author, info texts and the four max* limits below are parsed by loadLevel from
     * the chosen level's line only; fields missing from that line keep their previous values.
     */
    public static String levelTitle;
    public static String levelAuthor;
    public static String levelInfo1;
    public static String levelInfo2;
    public static String levelInfo3;
    public static String levelInfo4;
    public static String levelInfo5;
    public static String introText;
    public static int maxBombs = 0;
    public static int maxTanks = 0;
    public static int maxTime = 0;
    public static int maxShots = 0;

    public static String gameVersion = "0001";
    public static String buildCode = "0000";
    public static String codePrefix = "sub";
    public static String emptyString = "";
    public static String appName = "ExampleSoft";
    public static String wapHost = "wap.studio-two.example";
    public static String siteHost = "www.studio-two.example";
    /**
     * loadParams sets this to true when the field after wapHost and one skipped field is empty.
     */
    public static boolean isConnected = false;
    /**
     * Set by drawText after each call. For left-aligned text it is the index of the last line; for
     * centred text it is the number of lines, because the centred draw pass starts counting at 1.
     */
    public static int lineCount = 0;
    public static int pageTimeoutMs = 12000;
    public static int levelTimeoutMs = 12000;
    /**
     * Advance widths by glyph number: 0 to 141 are 5 pixels and 142 to 179 are 7, the second range
     * being the two-frame key glyphs. drawText adds a 1-pixel gap after each, so a letter takes 6
     * pixels and a key glyph pair 16.
     */
    public static final char[] glyphWidths = {
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};

    // Reads a resource as UTF-16 characters and drops the leading character.
    private static String readResource(String resourcePath) {
        // Stays null if any step below throws.
        String result = null;
        try {
            InputStream in = midlet
                    .getClass()
                    .getResourceAsStream(resourcePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the resource byte by byte, so the whole file is in memory before decoding.
            // For a missing resource getResourceAsStream returns null and this read throws, which
            // the catch turns into a null result.
            for (int ch; (ch = in.read()) != -1; ) {
                baos.write(ch);
            }
            byte[] contents = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(contents);
            DataInputStream dis = new DataInputStream(bais);
            // Each readChar takes two bytes, big-endian, and the loop runs while at least two
            // bytes remain, so an odd trailing byte is ignored. Example: bytes 00 41 00 42 05 give
            // "AB", and the substring below leaves "B".
            for (result = ""; dis.available() / 2 > 0; ) {
                result = new StringBuffer().append(result).append(dis.readChar()).toString();
            }
            dis.close();
            bais.close();
            baos.close();
            in.close();
            // An empty resource arrives here as "", where substring(1) throws, so the method
            // returns null for it as well.
            result = result.substring(1);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    // Byte-sized checksum: rotate left by one bit, then XOR with each byte read.
    public static int resourceChecksum(String resourcePath) {
        // -1 is returned if the resource cannot be opened or read.
        byte checksum = -1;
        try {
            InputStream in = midlet
                    .getClass()
                    .getResourceAsStream(resourcePath);
            // Reset to 0 once the stream is open, so a readable empty resource returns 0.
            checksum = 0;
            for (int ch; (ch = in.read()) != -1; ) {
                // checksum << 1 shifts the int form, and (checksum & 0x80) >> 7 brings the old top
                // bit down to bit 0; the byte cast keeps 8 bits. Example: 0x81 with an input byte
                // of 0x00 becomes 0x03.
                checksum = (byte) ((checksum << 1 | (checksum & 0x80) >> 7) ^ ch);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            checksum = -1;
        }
        // Returned sign-extended, so the result lies between -128 and 127.
        return checksum;

    }

    public static int randomInRange(int min, int max) {
        int n = Math.abs(random.nextInt());
        // The result runs from min to max - 1, so max itself is never returned. Example:
        // randomInRange(1, 7) gives 1 to 6 and randomInRange(0, 4) gives 0 to 3. If max equals min
        // the modulo divides by zero and throws ArithmeticException.
        return n % (max - min) + min;

    }
	/**
	 * Cell codes from loadMap in row-major order, length mapColumns * mapRows. Each stored byte
	 * has 1 added, so the range is 1 to 256. resetLevel reads them and then sets this to null.
	 */
	public static int[] cellCodes;


	/**
	 * Limits and six reserve counts per side come from loadMap header bytes 3 to 9 for enemies and
	 * 10 to 16 for allies; resetLevel adds up each side's six reserves into game's reserve totals.
	 */
	public static char allyLimit;
	public static char allyReserve1 = 0;
	public static char allyReserve2 = 0;
	public static char allyReserve3 = 0;
	public static char allyReserve4 = 0;
	public static char allyReserve5 = 0;
	public static char allyReserve6 = 0;
	public static char enemyLimit;
	public static char enemyReserve1 = 0;
	public static char enemyReserve2 = 0;
	public static char enemyReserve3 = 0;
	public static char enemyReserve4 = 0;
	public static char enemyReserve5 = 0;
	public static char enemyReserve6 = 0;
	/**
	 * Tower levels from header bytes 17 and 18. resetLevel passes towerLevel to towers with object
	 * codes 21 to 24 and 29, and friendlyTowerLevel to code 30.
	 */
	public static char towerLevel = 0;
	public static char friendlyTowerLevel = 0;


	/**
	 * True only when header byte 19 is exactly 1.
	 */
	public static boolean towerShotsThroughWalls = true;


	public static boolean friendlyFireOff = true;


	public static boolean towerFriendlyFire = false;
	/**
	 * Header byte 22; generateLevel resets it to 1.
	 */
	public static char enemyTier = 1;


	/**
	 * Header byte 24. loadMap derives timeLeft from it, and checkPlayerState picks its win and
	 * fail rules by this value.
	 */
	public static char missionGoal = 1;
	/**
	 * Bomber target cells from header bytes 25 to 30. checkPlayerState counts a pair with both
	 * parts 0 as no target, so a target cannot be placed at cell 0, 0.
	 */
	public static char bomberTarget1Col = 0;
	public static char bomberTarget1Row = 0;
	public static char bomberTarget2Col = 0;
	public static char bomberTarget2Row = 0;
	public static char bomberTarget3Col = 0;
	public static char bomberTarget3Row = 0;
	/**
	 * Set by loadMap from missionGoal, with -1 for untimed goals. checkPlayerState treats 0 as
	 * expired and any value above 0 as still running.
	 */
	public static int timeLeft = 0;
	public static boolean spawnPrioritiesSet = false;
	/**
	 * Spawn priorities and counts from header bytes 31 to 38; resetLevel hands them to the first
	 * four enemy spawn points in map order.
	 */
	public static char spawnPriority1 = 0;
	public static char spawnPriority2 = 0;
	public static char spawnPriority3 = 0;
	public static char spawnPriority4 = 0;
	public static char spawnCount1 = 0;
	public static char spawnCount2 = 0;
	public static char spawnCount3 = 0;
	public static char spawnCount4 = 0;





	/**
	 * The running game loop. Many methods here read and write its fields, such as playerUnit,
	 * enemyReserve and message, without a null check.
	 */
	public static GameLoop game = null;


	/**
	 * Prefix of the message that resetLevel shows at level start, followed by a space and the
	 * 1-based level number.
	 */
	public static String missionTitle = "\u041c\u0438\u0441\u0441\u0438\u044f";















	/**
	 * Reads a map from the resource /NNN.map, or from mapData when given. The layout is: two
	 * skipped bytes; a one-byte length followed by that many bytes of UTF-16 map name; a 60-byte
	 * header; one byte per cell; then two blocks, each a two-byte big-endian length followed by
	 * UTF-16 text, for the briefing and the result message. Header byte 0 is the format version,
	 * bytes 1 and 2 the size, 3 to 41 the level settings, and 59 a check value.
	 */
	public static void loadMap(int levelIndex, byte[] mapData) {
		// levelIndex -1 with no data sets a blank 30 by 30 size and reads nothing, leaving every
		// other map field as it was.
		if (levelIndex == -1 && mapData == null) {
			mapColumns = 30;
			mapRows = 30;
			return;
		}

		try {
	
			DataInputStream inputStream;
			if (mapData == null) {
				// Example: levelIndex 7 becomes "007", so the resource is "/007.map"; an index of
				// 1000 stays "1000".
				String levelName = String.valueOf(levelIndex);

				while (levelName.length() < 3) {
					levelName = '0' + levelName;
				}
				// Resolved through game's class, so game must be set even when the map comes from
				// a resource.
				InputStream resourceStream = game.getClass().getResourceAsStream("/" + levelName + ".map");
				inputStream = new DataInputStream(resourceStream);
			} else {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(mapData);
				inputStream = new DataInputStream(byteStream);
			}

			// The first two bytes are skipped without being checked.
			inputStream.read();
			inputStream.read();

		
			// read() returns 0 to 255 here, so the name block holds at most 255 bytes, that is 127
			// characters.
			byte[] missionNameBytes = new byte[inputStream.read()];
			inputStream.read(missionNameBytes);
			ByteArrayInputStream nameStream = new ByteArrayInputStream(missionNameBytes);
			DataInputStream nameInputStream = new DataInputStream(nameStream);
			String mapName = "";
			// The character count is the number of bytes left divided by two, so an odd last byte
			// is ignored.
			for (int i = nameInputStream.available() / 2; i > 0; --i) {
				mapName = mapName + nameInputStream.readChar();
			}
			nameInputStream.close();
			nameStream.close();

		
			// Fixed 60-byte header. Each field below is one signed byte widened to char, so a
			// stored byte above 127 becomes a char value near 65535.
			byte[] mapInfoBytes = new byte[60];
			inputStream.read(mapInfoBytes);
			char mapVersion = (char) mapInfoBytes[0];
			enemyLimit = (char) mapInfoBytes[3];
			enemyReserve1 = (char) mapInfoBytes[4];
			enemyReserve2 = (char) mapInfoBytes[5];
			enemyReserve3 = (char) mapInfoBytes[6];
			enemyReserve4 = (char) mapInfoBytes[7];
			enemyReserve5 = (char) mapInfoBytes[8];
			enemyReserve6 = (char) mapInfoBytes[9];
			allyLimit = (char) mapInfoBytes[10];
			// The header stores this zero-based, so byte 0 gives allyLimit 1.
			++allyLimit;
			allyReserve1 = (char) mapInfoBytes[11];
			allyReserve2 = (char) mapInfoBytes[12];
			allyReserve3 = (char) mapInfoBytes[13];
			allyReserve4 = (char) mapInfoBytes[14];
			allyReserve5 = (char) mapInfoBytes[15];
			allyReserve6 = (char) mapInfoBytes[16];
			towerLevel = (char) mapInfoBytes[17];
			friendlyTowerLevel = (char) mapInfoBytes[18];
			towerShotsThroughWalls = mapInfoBytes[19] == 1;
			// Header byte 20 is stored one lower than the sight value that is used.
			towerSight = (char) (mapInfoBytes[20] + 1);
			// A value of 0 or 1 turns friendly fire off, 3 sets towerFriendlyFire, and 2 sets neither.
			friendlyFireOff = mapInfoBytes[21] <= 1;
			towerFriendlyFire = mapInfoBytes[21] == 3;
			enemyTier = (char) mapInfoBytes[22];
			missionGoal = (char) mapInfoBytes[24];
			bomberTarget1Col = (char) mapInfoBytes[25];
			bomberTarget1Row = (char) mapInfoBytes[26];
			bomberTarget2Col = (char) mapInfoBytes[27];
			bomberTarget2Row = (char) mapInfoBytes[28];
			bomberTarget3Col = (char) mapInfoBytes[29];
			bomberTarget3Row = (char) mapInfoBytes[30];
			spawnPriority1 = (char) mapInfoBytes[31];
			spawnPriority2 = (char) mapInfoBytes[32];
			spawnPriority3 = (char) mapInfoBytes[33];
			spawnPriority4 = (char) mapInfoBytes[34];
			spawnCount1 = (char) mapInfoBytes[35];
			spawnCount2 = (char) mapInfoBytes[36];
			spawnCount3 = (char) mapInfoBytes[37];
			spawnCount4 = (char) mapInfoBytes[38];
			cellCharI = (char) mapInfoBytes[39];
			cellCharJ = (char) mapInfoBytes[40];
			cellCharK = (char) mapInfoBytes[41];

			// Checksum over the header bytes, compared with the value stored in byte 59
			byte checksum = 0;
			// Covers bytes 3 to 58, so the version and size bytes do not count. Bytes equal to 0
			// or 0xFF are skipped, so padding with either value leaves the sum unchanged.
			for (int i = 3; i < 59; ++i) {
				if (mapInfoBytes[i] != -1 && mapInfoBytes[i] != 0 && mapInfoBytes[i] != -1) {
					checksum = (byte) (((checksum << 1) | ((checksum & 0x80) >> 7)) ^ mapInfoBytes[i]);
				}
			}
			int checkValue;
			// Turns a negative byte into its unsigned value; the two XORs with 255 cancel each
			// other. Example: -6 becomes 250.
			if (checksum < 0) {
				checkValue = checksum & 255;
				checkValue ^= 255;
				checkValue ^= 255;
			} else {
				checkValue = (int) checksum;
			}
			// Example: a checksum of 40 needs byte 59 to hold 40 / 2 + 13 = 33, and a checksum of
			// 250 gives 138.
			checkValue = checkValue / 2 + 13;
			// Set on every load that reaches this point; it only gates special objects in
			// resetLevel and does not stop the map from loading.
			badMapChecksum = checkValue != mapInfoBytes[59];

			// chars are unsigned, so this is true when any of the four is nonzero. resetLevel then
			// hands their values to the first spawn points.
			spawnPrioritiesSet = spawnPriority1 > 0 || spawnPriority2 > 0 || spawnPriority3 > 0 || spawnPriority4 > 0;
		
			// Timed goals get their starting timeLeft here. Example: goal 31 starts at 121 and
			// goal 54 at 301.
			switch (missionGoal) {
			case 20:
				timeLeft = 41;
				break;
			case 21:
			case 30:
			case 35:
			case 40:
			case 50:
				timeLeft = 61;
				break;
			case 22:
			case 31:
			case 36:
			case 41:
			case 51:
				timeLeft = 121;
				break;
			case 23:
			case 32:
			case 37:
			case 42:
			case 52:
				timeLeft = 181;
				break;
			case 24:
			case 53:
				timeLeft = 241;
				break;
			case 54:
				timeLeft = 301;
				break;
			default:
				// Any missionGoal value not listed gives -1.
				timeLeft = -1;
				break;
			}

			// The size is read from the header only now, and used at once to size the cell grid.
			mapColumns = mapInfoBytes[1];
			mapRows = mapInfoBytes[2];
			cellCodes = new int[mapColumns * mapRows];
			for (int i = 0; i < mapColumns * mapRows; ++i) {
				// Each stored byte gets 1 added, so the codes resetLevel sees run from 1 to 256.
				// Example: a stored 99 becomes 100, a friendly spawn point.
				cellCodes[i] = inputStream.readUnsignedByte() + 1;
			}

			
			// A two-byte big-endian byte count followed by UTF-16 text; the result text below has
			// the same form.
			byte[] briefingBytes = new byte[(inputStream.read() << 8) + inputStream.read()];
			inputStream.read(briefingBytes);
			ByteArrayInputStream briefingStream = new ByteArrayInputStream(briefingBytes);
			DataInputStream briefingInput = new DataInputStream(briefingStream);
			String briefingText = "";
			for (int i = briefingInput.available() / 2; i > 0; --i) {
				briefingText = briefingText + briefingInput.readChar();
			}

		
			// A map name of exactly "T" leaves out the quoted name line. The mission number is
			// levelIndex + 1, so a map loaded from bytes with -1 shows number 0.
			TextBox.bodyText = (mapName.compareTo("T") == 0)
					? "#f " + missionLabel + " " + String.valueOf(levelIndex + 1) + ": ~~" + briefingText + "~~#s"
					: "#f " + missionLabel + " " + String.valueOf(levelIndex + 1) + ": ~'" + mapName + "' ~~" + briefingText
							+ "~~#s";

			// mapVersion comes from header byte 0. When it exceeds mapFormatVersion, the mission text is
			// replaced.
			if (mapVersion > mapFormatVersion) {
				TextBox.bodyText = "#f " + unsupportedMapText + "~~#s";
			}

		
			// Result-message block, read in the same length-then-UTF-16 form as the briefing.
			byte[] resultBytes = new byte[(inputStream.read() << 8) + inputStream.read()];
			inputStream.read(resultBytes);
			ByteArrayInputStream resultStream = new ByteArrayInputStream(resultBytes);
			DataInputStream resultInput = new DataInputStream(resultStream);
			String missionResultText = "";
			for (int i = resultInput.available() / 2; i > 0; --i) {
				missionResultText = missionResultText + resultInput.readChar();
			}
			// The previous result text is kept in previousResultText before being replaced.
			TextBox.previousResultText = TextBox.resultText;

			TextBox.resultText = "#f " + missionResultText + "~~#s";

			resultInput.close();
			resultStream.close();

		
			inputStream.close();
		} catch (Exception e) {
			// Any failure is printed and swallowed. Fields assigned before it keep their new
			// values and the others keep their old ones, so a map cut off after its cells keeps
			// the new cellCodes with the previous briefing texts.
			e.printStackTrace();
		}
	}

	/**
	 * Resizes the map and rebuilds empty layers at the new size; -128 tells buildLevel not to load
	 * a map, so cellCodes and the header fields are left alone.
	 */
	public static void setMapSize(int width, int height) {
		mapColumns = width;
		mapRows = height;
		// -128 is the value buildLevel checks before calling loadMap.
		buildLevel(-128);
	}

	public static void buildLevel(int levelIndex) {
		// Asks for a garbage collection before the large allocations below, since the old layers
		// and collections are about to be replaced.
		System.gc();

		// With no map data, loadMap reads the map from the resource.
		if (levelIndex != -128) {
			loadMap(levelIndex, null);
		}

		// The size comes from the map just loaded or, for -128, from whatever mapColumns and
		// mapRows already hold.
		int w = mapColumns;
		int h = mapRows;
		// Both static tables are set to null before the new level is laid out.
		Block.enemyIndex = null;
		Tower.occupancy = null;
		layerManager = new LayerManager();
		// Each layer uses 20 by 20 pixel tiles and starts with every cell at 0, which TiledLayer
		// treats as empty.
		floorLayer = new TiledLayer(w, h, groundImage, 20, 20);
		floorLayer.fillCells(0, 0, w, h, 0);
		wallLayer = new TiledLayer(w, h, wallsImage, 20, 20);
		wallLayer.fillCells(0, 0, w, h, 0);
		spikesLayer = new TiledLayer(w, h, spikesImage, 20, 20);
		spikesLayer.fillCells(0, 0, w, h, 0);
		units = new Vector();
		explosionEffects = new Vector();
		bombs = new Vector();
		powerUps = new Vector();
		spawnPoints = new Vector();
		removedBombs = new Vector();
		mines = new Effects2[251];
		towers = new Tower[40];
		goalMarkers = new ToggleSprite[10];
		structures = new Item[20];
		// LayerManager draws index 0 in front, so appending puts spikesLayer in front and
		// floorLayer at the back. Sprites inserted at index 0 later go in front of all three.
		layerManager.append(spikesLayer);
		layerManager.append(wallLayer);
		layerManager.append(floorLayer);

		// HUD bounds are copied from GameLoop's map-edge methods at the end of every build.
		game.hudLeft = GameLoop.mapLeft();
		game.hudRight = game.mapRight();
		game.hudTop = GameLoop.mapTop();
		game.hudBottom = game.mapBottom();
	}

	/**
	 * Same steps as buildLevel for a map held in memory, and loadMap gets -1 as its index. With
	 * null, the current size and header fields are kept and only the empty layers are rebuilt.
	 */
	public static void buildLevelFromBytes(byte[] mapData) {
		System.gc();
		if (mapData != null) {
			loadMap(-1, mapData);
		}

		int w = mapColumns;
		int h = mapRows;
		Block.enemyIndex = null;
		Tower.occupancy = null;
		layerManager = new LayerManager();
		floorLayer = new TiledLayer(w, h, groundImage, 20, 20);
		floorLayer.fillCells(0, 0, w, h, 0);
		wallLayer = new TiledLayer(w, h, wallsImage, 20, 20);
		wallLayer.fillCells(0, 0, w, h, 0);
		spikesLayer = new TiledLayer(w, h, spikesImage, 20, 20);
		spikesLayer.fillCells(0, 0, w, h, 0);
		units = new Vector();
		explosionEffects = new Vector();
		bombs = new Vector();
		powerUps = new Vector();
		spawnPoints = new Vector();
		removedBombs = new Vector();
		mines = new Effects2[251];
		towers = new Tower[40];
		goalMarkers = new ToggleSprite[10];
		structures = new Item[20];
		layerManager.append(spikesLayer);
		layerManager.append(wallLayer);
		layerManager.append(floorLayer);
		game.hudLeft = GameLoop.mapLeft();
		game.hudRight = game.mapRight();
		game.hudTop = GameLoop.mapTop();
		game.hudBottom = game.mapBottom();
	}

	/**
	 * Lays out the level from cellCodes, which a loadMap must have just filled. A first pass sets
	 * floor, walls, spikes and objects; a second pass places items, which copy a neighbouring
	 * floor tile that the first pass has already set. When clearAll is false, element 0 of units
	 * is kept.
	 */
	public static void resetLevel(int levelIndex, boolean clearAll) {
	
		if (clearAll) {
			units.removeAllElements();
		} else {
			// keep only the first element
			while (units.size() > 1) {
				// Removing at index 1 again and again keeps element 0 and drops all the rest.
				units.removeElementAt(1);
			}
		}
		powerUps.removeAllElements();
		bombs.removeAllElements();
		explosionEffects.removeAllElements();
		spawnPoints.removeAllElements();
		// Rebuilt by the pass below, one count for each enemy spawn point.
		enemySpawnCount = 0;
		// mineCount returns to 150 for every new layout.
		mineCount = 150;
		// Flag slots are cleared so the pass below can fill them from slot 1 upwards; slots 0 and
		// 3 are overwritten only when the map holds their codes.
		goalMarkers[1] = null;
		goalMarkers[2] = null;
		goalMarkers[4] = null;
		goalMarkers[5] = null;
		goalMarkers[6] = null;
		goalMarkers[7] = null;
		goalMarkers[8] = null;
		minesPlaced = 0;
		towersPlaced = 0;
		// Numbers enemy spawn points 1, 2, 3 and so on for the priority assignment below.
		int spawnSlot = 1;

		int i;
		int row;
		int col;
		for (i = 0; i < mapColumns * mapRows; ++i) {
			row = i / mapColumns;
			col = i % mapColumns;
			// The byte cast and the +256 step leave codes 1 to 255 unchanged, while 256 (a stored
			// byte of 255) wraps to 0 and becomes an empty floor cell. Codes 90, 99 and 250 to 255
			// match no branch and leave the cell empty; codes 91 to 94 match nothing here either
			// and are handled in the second pass.
			int cellCode = (byte) cellCodes[i];
			if (cellCode < 0) {
				cellCode += 256;
			}
			// Codes below 90 are plain floor tiles; higher ranges place objects on a random floor tile
			if (cellCode >= 0 && cellCode < 90) {
				// Codes 1 to 89 are used directly as floor tile numbers.
				floorLayer.setCell(col, row, cellCode);
			} else if (cellCode >= 115 && cellCode < 130) {
				// Codes 115 to 129 come in three bands of five, and each band picks a floor set:
				// 115 to 119 use tiles 1 to 6, 120 to 124 tiles 34 to 39, and 125 to 129 tiles 56
				// to 60. The offset within the band picks the object.
				if (cellCode >= 115 && cellCode < 120) {
					floorLayer.setCell(col, row, randomInRange(1, 7));
				} else if (cellCode >= 120 && cellCode < 125) {
					floorLayer.setCell(col, row, randomInRange(34, 40));
				} else if (cellCode >= 125 && cellCode < 130) {
					floorLayer.setCell(col, row, randomInRange(56, 61));
				}
				// Offset 0 (codes 115, 120 and 125) is the reach target in slot 0, offset 1 (116,
				// 121 and 126) is a flag, and offset 2 (117, 122 and 127) is the capture target in
				// slot 3; offsets 3 and 4 only set the floor.
				if (cellCode != '\u0073' && cellCode != '\u0078' && cellCode != '\u007d') {
					if (cellCode != '\u0074' && cellCode != '\u0079' && cellCode != '\u007e') {
						if (cellCode == '\u0075' || cellCode == '\u007a' || cellCode == '\u007f') {
							// The last such cell in map order wins the slot; an earlier one stays
							// in layerManager but is no longer held in slot 3.
							goalMarkers[3] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 3);
							layerManager.insert(goalMarkers[3], 0);
						}
					} else if (goalMarkers[1] == null) {
						// Flags take the first free slot among 1, 2, 4, 5, 6 and 7, skipping 3;
						// the seventh and later flags all go to slot 8, each replacing the one
						// before it in the array.
						goalMarkers[1] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(goalMarkers[1], 0);
					} else if (goalMarkers[2] == null) {
						goalMarkers[2] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(goalMarkers[2], 0);
					} else if (goalMarkers[4] == null) {
						goalMarkers[4] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(goalMarkers[4], 0);
					} else if (goalMarkers[5] == null) {
						goalMarkers[5] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(goalMarkers[5], 0);
					} else if (goalMarkers[6] == null) {
						goalMarkers[6] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(goalMarkers[6], 0);
					} else if (goalMarkers[7] == null) {
						goalMarkers[7] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(goalMarkers[7], 0);
					} else {
						goalMarkers[8] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 2);
						layerManager.insert(goalMarkers[8], 0);
					}
				} else {
					// Reach target, drawn with frame 4; as with slot 3, only the last one in map
					// order stays in the slot.
					goalMarkers[0] = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 4);
					layerManager.insert(goalMarkers[0], 0);
				}
			} else if (cellCode >= 100 && cellCode < 115) {
				// Codes 100 to 114 use the same three floor bands. Offset 0 is a friendly spawn,
				// offset 1 an enemy spawn, and offsets 2 to 4 only set the floor.
				if (cellCode >= 100 && cellCode < 105) {
					floorLayer.setCell(col, row, randomInRange(1, 7));
				} else if (cellCode >= 105 && cellCode < 110) {
					floorLayer.setCell(col, row, randomInRange(34, 40));
				} else if (cellCode >= 110 && cellCode < 115) {
					floorLayer.setCell(col, row, randomInRange(56, 61));
				}
				if (cellCode == 100 || cellCode == 105 || cellCode == 110) {
					ToggleSprite sprite = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 0);
					sprite.setFriendly(true);
					// Friendly spawns go to the front of spawnPoints, so once the scan ends index
					// 0 holds the last friendly one in map order.
					spawnPoints.insertElementAt(sprite, 0);
					layerManager.insert(sprite, 0);
				} else if (cellCode == 101 || cellCode == 106 || cellCode == 111) {
					// Enemy spawn with frame 1, appended in map order.
					ToggleSprite sprite = new ToggleSprite(buildingsImage, col * 20, row * 20, 0, 0, 20, 20, 1);
					sprite.setFriendly(false);
					if (spawnPrioritiesSet) {
						// Only the first four such spawn points get values from spawnPriority1..4 and
						// spawnCount1..4; later ones get none here.
						switch (spawnSlot) {
						case 1:
							sprite.spawnOrder = spawnPriority1;
							sprite.spawnsLeft = spawnCount1;
							break;
						case 2:
							sprite.spawnOrder = spawnPriority2;
							sprite.spawnsLeft = spawnCount2;
							break;
						case 3:
							sprite.spawnOrder = spawnPriority3;
							sprite.spawnsLeft = spawnCount3;
							break;
						case 4:
							sprite.spawnOrder = spawnPriority4;
							sprite.spawnsLeft = spawnCount4;
						}
						++spawnSlot;
					}

					enemySpawnCount = (char) (enemySpawnCount + 1);
					spawnPoints.addElement(sprite);
					layerManager.insert(sprite, 0);
				}
			} else if (cellCode >= 130 && cellCode < 250) {
				// Codes 130 to 249 are three bands of 40 that share the floor sets above, and
				// objCode is the offset from 0 to 39. Example: code 175 picks a floor tile from 34
				// to 39 and gives objCode 5, which is wall tile 6.
				byte objCode = 0;
				if (cellCode >= 130 && cellCode < 170) {
					floorLayer.setCell(col, row, randomInRange(1, 7));
					objCode = (byte) (cellCode - 130);
				} else if (cellCode >= 170 && cellCode < 210) {
					floorLayer.setCell(col, row, randomInRange(34, 40));
					objCode = (byte) (cellCode - 170);
				} else if (cellCode >= 210 && cellCode < 250) {
					floorLayer.setCell(col, row, randomInRange(56, 61));
					objCode = (byte) (cellCode - 210);
				}
				if (objCode <= 14) {
					// objCode 0 to 14 maps to wall tiles 1 to 15.
					wallLayer.setCell(col, row, objCode + 1);
				} else {
					switch (objCode) {
					case 15:
						// A random wall tile from 16 to 18.
						wallLayer.setCell(col, row, randomInRange(16, 19));
						break;
					case 16:
					case 17:
					case 18:
						// objCode 16 to 18 maps to spike tiles 1 to 3 on their own layer.
						spikesLayer.setCell(col, row, objCode - 16 + 1);
						break;
					case 19: {
						// Built with frame argument 0, null in the unit position and power 3; this
						// method keeps no reference to the object.
						Effects2 sprite;
						(sprite = new Effects2(minesImage, col * 20, row * 20, 0, 0, 20, 20, 0, null, false, false, true))
								.power = 3;
						break;
					}
					// Like objCode 19, but passes frame argument 1, game.playerUnit and true, and
					// sets power 4.
					case 20: {
						Effects2 sprite;
						(sprite = new Effects2(minesImage, col * 20, row * 20, 0, 0, 20, 20, 1, game.playerUnit, true,
								false, true)).power = 4;
						break;
					}
					case 21:
					case 22:
					case 23:
					case 24:
						// objCode 21 to 24 passes 0 to 3 as the fifth argument and true as the
						// fourth; the other tower codes pass a random 0 to 3 and false.
						Tower.spawn((int) towerLevel, col, row, true, objCode - 21, false);
						break;
					case 25:
						// Codes 25 to 28 fix the tower level at 2, 4, 6 and 9 in turn.
						Tower.spawn(2, col, row, false, randomInRange(0, 4), false);
						break;
					case 26:
						Tower.spawn(4, col, row, false, randomInRange(0, 4), false);
						break;
					case 27:
						Tower.spawn(6, col, row, false, randomInRange(0, 4), false);
						break;
					case 28:
						Tower.spawn(9, col, row, false, randomInRange(0, 4), false);
						break;
					// Code 29 uses the map's towerLevel and code 30 its friendlyTowerLevel, the
					// latter with true as the last argument.
					case 29:
						Tower.spawn((int) towerLevel, col, row, false, randomInRange(0, 4), false);
						break;
					case 30:
						Tower.spawn((int) friendlyTowerLevel, col, row, false, randomInRange(0, 4), true);
						break;
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
						// Codes 31 to 39 all call Explosion2.create with 0 to 8, and only when the
						// header check value matched.
						if (!badMapChecksum) {
							Explosion2.create(col, row, objCode - 31);
						}
						break;
					case 37:
					case 38:
					case 39:
						if (!badMapChecksum) {
							Explosion2.create(col, row, objCode - 31);
						}
					}
				}
			} else if (cellCode >= 95 && cellCode <= 98) {
				// Codes 95 to 98 put a mine on floor tiles 25 or 26 (95 and 97) or 28 or 29 (96
				// and 98). Codes 95 and 96 get the power-3 kind, and 97 and 98 the power-4 kind
				// with game.playerUnit.
				if (cellCode == 95 || cellCode == 97) {
					floorLayer.setCell(col, row, randomInRange(25, 27));
				} else if (cellCode == 96 || cellCode == 98) {
					floorLayer.setCell(col, row, randomInRange(28, 30));
				}
				Effects2 sprite;
				if (cellCode == 95 || cellCode == 96) {
					(sprite = new Effects2(minesImage, col * 20, row * 20, 0, 0, 20, 20, 0, null, false, false, true))
							.power = 3;
				} else {
					(sprite = new Effects2(minesImage, col * 20, row * 20, 0, 0, 20, 20, 1, game.playerUnit, true, false,
							true)).power = 4;
				}
			}
		}

		// Item counters restart before the second pass places items.
		Item.count = 0;
		Item.activeCount = 0;
		// Second pass: codes 91-94 copy the diagonal neighbour's floor tile and place an item
		for (i = 0; i < mapColumns * mapRows; ++i) {
			row = i / mapColumns;
			col = i % mapColumns;
			// Reads cellCodes as a plain int, without the first pass's byte cast; codes 91 to 94
			// are below 128, so both readings agree.
			switch (cellCodes[i]) {
			case 91:
			case 92:
				// Takes the tile of the cell one to the right and one down, which the first pass
				// has already set.
				floorLayer.setCell(col, row, floorLayer.getCell(col + 1, row + 1));
				// The first argument is 1 for 91 and 92 and 0 for 93 and 94; the last argument is
				// true for 91 and 93.
				Item.place(1, col * 20, row * 20, cellCodes[i] == 91);
				break;
			case 93:
			case 94:
				floorLayer.setCell(col, row, floorLayer.getCell(col + 1, row + 1));
				Item.place(0, col * 20, row * 20, cellCodes[i] == 93);
			}
		}

		game.enemyLimit = enemyLimit;
		// Each side's total reserve is the sum of its six counts. Example: generateLevel's 10, 10,
		// 5, 2, 1 and 1 add up to 29.
		game.enemyReserve = enemyReserve6 + enemyReserve4 + enemyReserve5 + enemyReserve1 + enemyReserve2 + enemyReserve3;
		game.allyLimit = allyLimit;
		game.allyReserve = allyReserve6 + allyReserve4 + allyReserve5 + allyReserve1 + allyReserve2 + allyReserve3;
		game.levelIndex = levelIndex;
		game.message = missionTitle + " " + String.valueOf(levelIndex + 1);
		// Shown for 100 ticks of messageTicks.
		game.messageTicks = 100;
		// cellCodes is released here, so the next resetLevel needs a new loadMap first.
		cellCodes = null;
		System.gc();
	}
    /**
     * createPlayerUnits picks the heavy tank when slot 0 is 1 or more.
     */
    public static char[] savedUpgrades = new char[24];
    public static int savedLastItem = 1;
    public static int offsetY = 0;
    public static int cursor = 0;
    public static Image horizLineImage = null;
    public static Sprite fontSprite = null;
    public static Image bannerImage = null;
    public static Image brickImage = null;
    public static Image cornerImage = null;
    public static Sprite iconSprite = null;
    public static Image billetsImage = null;
    public static Sprite billetsSprite = null;
    /**
     * Defaults to 5; loadMap sets it to header byte 20 plus 1.
     */
    public static char towerSight = '\005';
    public static char cellCharI = '\001';
    public static char cellCharJ = '\002';
    public static char cellCharK = '\003';

    /**
     * Fills the existing layers with a random map of defaultColumns by defaultRows cells, so the
     * layers must already be at least that large. fullSetup also places six spawn points and enemy
     * reserves, spawnTowers adds ten towers, and afterwards the header settings are reset to fixed
     * values.
     */
    public static void generateLevel(boolean fullSetup, boolean spawnTowers) {
        int tileSet;
        int startX;
        int startY;
        int unitIndex;
        ToggleSprite spawnPoint;
        mapColumns = defaultColumns;
        mapRows = defaultRows;
        // Only cells still at 0 are filled, so a cell already covered by a 2 by 2 decoration is
        // skipped when the loop reaches it. About 84 percent of empty cells (draws 16 to 99 out of
        // 0 to 99) get a plain tile from 1 to 6.
        for (int col = 0; col < mapColumns; col++)
            for (int row = 0; row < mapRows; row++)
                if (floorLayer.getCell(col, row) == 0) {
                    if (randomInRange(0, 100) > 15) {
                        floorLayer.setCell(col, row, randomInRange(1, 7));
                    } else
                    if (col >= mapColumns - 1 || row >= mapRows - 1 || floorLayer.getCell(col, row) > 7 || floorLayer.getCell(col + 1, row) > 7 || floorLayer.getCell(col, row + 1) > 7 || floorLayer.getCell(col + 1, row + 1) > 7) {
                        // A cell on the last column or row, or whose right, lower or diagonal
                        // neighbour already holds a tile above 7, falls back to a plain tile.
                        floorLayer.setCell(col, row, randomInRange(1, 7));
                    } else {
                        // 2x2 decoration made of four consecutive tiles
                        tileSet = randomInRange(0, 4);
                        // Decoration set 0 to 3 fills the block with four consecutive tiles
                        // starting at 7 + 4 * set. Example: set 2 gives 15 and 16 on top and 17
                        // and 18 below.
                        floorLayer.setCell(col, row, tileSet * 4 + 6 + 1);
                        floorLayer.setCell(col + 1, row, tileSet * 4 + 6 + 2);
                        floorLayer.setCell(col, row + 1, tileSet * 4 + 6 + 3);
                        floorLayer.setCell(col + 1, row + 1, tileSet * 4 + 6 + 4);
                    }
                }

        // A draw above 75 (about 24 percent) puts a wall in the cell. Of those, a draw above 80
        // (19 percent) uses tile 9 or 10 and the rest use tile 1 or 2.
        for (int col = 0; col < mapColumns; col++) {
            for (int row = 0; row < mapRows; row++)
                if (randomInRange(0, 100) > 75)
                    if (randomInRange(0, 100) > 80)
                        wallLayer.setCell(col, row, randomInRange(9, 11));
                    else
                        wallLayer.setCell(col, row, randomInRange(1, 3));
        }

        // About 6 percent of cells without a wall get spike tile 1, 2 or 3.
        for (int col = 0; col < mapColumns; col++) {
            for (int row = 0; row < mapRows; row++)
                if (randomInRange(0, 100) > 93 && wallLayer.getCell(col, row) == 0)
                    spikesLayer.setCell(col, row, randomInRange(1, 4));
        }

        startX = 0;
        startY = 0;
        if (fullSetup) {
            // Fixed enemy reserves for a random map, 29 in all, and five enemy spawn points.
            enemyReserve1 = '\n';
            enemyReserve2 = '\n';
            enemyReserve3 = '\005';
            enemyReserve4 = '\002';
            enemyReserve5 = '\001';
            enemyReserve6 = '\001';
            enemySpawnCount = '\005';
            game.enemyLimit = '\002';
            game.enemyReserve = enemyReserve6 + enemyReserve4 + enemyReserve5 + enemyReserve1 + enemyReserve2 + enemyReserve3;
            // The loop runs enemySpawnCount + 1 = 6 times: pass 0 is the friendly spawn and sets
            // the start cell, and passes 1 to 5 are enemy spawns.
            for (unitIndex = 0; unitIndex < enemySpawnCount + 1; unitIndex++) {
                // chooseSpawnCell leaves its choice in game.spawnX and game.spawnY as cell
                // coordinates, which are multiplied by 20 for pixels.
                game.chooseSpawnCell();
                spawnPoint = new ToggleSprite(buildingsImage, game.spawnX * 20, game.spawnY * 20, 0, 0, 20, 20, unitIndex != 0 ? 1 : 0);
                if (unitIndex == 0) {
                    spawnPoint.setFriendly(true);
                    startX = game.spawnX;
                    startY = game.spawnY;
                } else {
                    spawnPoint.setFriendly(false);
                }
                spawnPoints.addElement(spawnPoint);
                layerManager.insert(spawnPoint, 0);
            }

            // Four calls to Explosion2.spawnRandom.
            for (unitIndex = 0; unitIndex <= 3; unitIndex++)
                Explosion2.spawnRandom();

        } else {
            game.chooseSpawnCell();
            startX = game.spawnX;
            startY = game.spawnY;
            // Without fullSetup only a friendly spawn is made, through ToggleSprite.create; this
            // method does not add it to spawnPoints itself.
            ToggleSprite.create(game.spawnX * 20, game.spawnY * 20, true);
        }
        if (spawnTowers) {
            int towerIndex = 0;
            do {
                // Ten towers, each at a cell at least 5 cells from the start on one axis or both.
                if (towerIndex >= 10)
                    break;
                // keep towers away from the starting point
                do
                    game.chooseSpawnCell();
                while (Math.abs(game.spawnX - startX) < 5 && Math.abs(game.spawnY - startY) < 5);
                // A roll below 10 (10 percent) gives a level-4 tower, and any other roll a level-2
                // tower.
                int roll = randomInRange(0, 100);
                Tower.spawn(roll >= 10 ? 2 : 4, game.spawnX, game.spawnY, false, 0, false);
                towerIndex++;
            } while (true);
        }
        // The header-derived settings are reset to fixed values once the map is built; timeLeft
        // and badMapChecksum are not touched and keep what the last loadMap set.
        enemyLimit = 2;
        allyLimit = 0;
        // allyLimit goes from 0 to 1, matching loadMap's zero-based ally byte plus 1.
        allyLimit++;
        towerLevel = 1;
        friendlyTowerLevel = 1;
        towerShotsThroughWalls = true;
        towerSight = 5;
        friendlyFireOff = true;
        towerFriendlyFire = true;
        enemyTier = 1;
        missionGoal = 1;
        bomberTarget1Col = 0;
        bomberTarget1Row = 0;
        bomberTarget2Col = 0;
        bomberTarget2Row = 0;
        bomberTarget3Col = 0;
        bomberTarget3Row = 0;
        spawnPriority1 = 0;
        spawnPriority2 = 0;
        spawnPriority3 = 0;
        spawnPriority4 = 0;
        spawnCount1 = 0;
        spawnCount2 = 0;
        spawnCount3 = 0;
        spawnCount4 = 0;
        cellCharI = 1;
        cellCharJ = 2;
        cellCharK = 3;

    }

    /**
     * Scans spawnPoints on the given side and keeps the one with the smallest distanceTo(actor),
     * keeping the earlier one on a tie; returns null when no spawn point of that side exists.
     */
    public static ToggleSprite findNearestSpawnPoint(boolean friendly, Actor actor) {
        // Integer.MAX_VALUE, so the first measured distance always wins.
        int bestDistance = 0x7fffffff;
        ToggleSprite nearest = null;
        for (int i = 0; i < spawnPoints.size(); i++) {
            ToggleSprite candidate = (ToggleSprite)spawnPoints.elementAt(i);
            if (candidate.friendly != friendly)
                continue;
            if (nearest == null) {
                nearest = candidate;
                // With actor null the first match is kept without measuring, and any later match
                // is still compared through distanceTo(null).
                if (actor == null)
                    continue;
                bestDistance = nearest.distanceTo(actor);
            } else
            if (bestDistance > candidate.distanceTo(actor)) {
                nearest = candidate;
                bestDistance = nearest.distanceTo(actor);
            }
        }

        return nearest;
    }

    /**
     * Creates game.playerUnit at the spawn point that findNearestSpawnPoint(true, null) returns
     * and, when createSeparateEnemyIfNeeded is set, creates game.opponentUnit at an enemy spawn.
     * With no friendly spawn point it returns at once and leaves playerUnit as it was.
     */
    public static void createPlayerUnits(boolean createSeparateEnemyIfNeeded, boolean useNewToggleSprite) {
        Actor playerSpawn;
        if ((playerSpawn = findNearestSpawnPoint(true, null)) == null) {
            return;
        }
        // Heavy tank when savedUpgrades slot 0 is at least 1; it also gets 7 instead of 5 for the
        // first two stats.
        boolean heavyTank = savedUpgrades[0] >= 1;
        if (!heavyTank)
            game.playerUnit = new Block(lightTankImage, playerSpawn.worldX, playerSpawn.worldY, -2, -2, false, 24, 24, 16, ringsImage, 0);
        else
            game.playerUnit = new Block(heavyTankImage, playerSpawn.worldX, playerSpawn.worldY, -2, -2, false, 24, 24, 16, ringsImage, 0);
        // Team 1 and friendly for the player, and team 2 and not friendly for the opponent below.
        game.playerUnit.team = 1;
        game.playerUnit.friendly = true;
        game.playerUnit.setStats(5 + (heavyTank ? 2 : 0), 5 + (heavyTank ? 2 : 0), 4, 1, 1, 23, 18);
        // The first configure argument is a random value from 0 to 3.
        game.playerUnit.configure(randomInRange(0, 4), 4, -1);
        game.playerUnit.setMoveSpeed(2);
        // wallLayer and spikesLayer are handed to the unit through its tiles vector.
        game.playerUnit.tiles.addElement(wallLayer);
        game.playerUnit.tiles.addElement(spikesLayer);
        game.playerUnit.defineReferencePixel(0, 0);
        // bluetoothGame follows createSeparateEnemyIfNeeded.
        game.bluetoothGame = createSeparateEnemyIfNeeded;
        if (createSeparateEnemyIfNeeded) {
            Actor spareSpawn;
            if (useNewToggleSprite) {
                // useNewToggleSprite makes a fresh enemy spawn at a chosen cell and appends it;
                // otherwise the opponent starts at an existing enemy spawn found with a null
                // actor.
                game.chooseSpawnCell();
                ToggleSprite newSpawnPoint = ToggleSprite.create(game.spawnX * 20, game.spawnY * 20, false);
                spareSpawn = newSpawnPoint;
                newSpawnPoint.setFriendly(false);
                spawnPoints.addElement(spareSpawn);
            } else
                spareSpawn = findNearestSpawnPoint(false, null);
            game.opponentUnit = new Block(lightTankImage, spareSpawn.worldX, spareSpawn.worldY, -2, -2, false, 24, 24, 16, ringsImage, 0);
            game.opponentUnit.team = 2;
            game.opponentUnit.friendly = false;
            game.opponentUnit.setStats(5, 5, 4, 1, 1, 23, 18);
            game.opponentUnit.configure(randomInRange(0, 4), 4, -1);
            game.opponentUnit.setMoveSpeed(2);
            game.opponentUnit.tiles.addElement(wallLayer);
            game.opponentUnit.tiles.addElement(spikesLayer);
            game.opponentUnit.defineReferencePixel(0, 0);
        }
        // Control goes to the player's unit.
        game.controller = game.playerUnit;
        // EnemyUnit's shared maps are cleared and its focus is set to -10, -10 for the new units.
        EnemyUnit.threatMap = null;
        EnemyUnit.scoreMap = null;
        EnemyUnit.focusX = -10;
        EnemyUnit.focusY = -10;
    }

    /**
     * Keeps a top-five list in the record store high-scores: one int per record, ids 1 to 5,
     * highest first.
     */
    public static void updateHighScores(int newScore) {
        int recordCount;
        RecordStore recordstore;
        int scores[] = {
            0, 0, 0, 0, 0
        };
        try {
            // Created if missing; if it cannot be opened, the score is dropped.
            recordstore = RecordStore.openRecordStore("high-scores", true);
            recordCount = 0;
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
            return;
        }
        try {
            recordCount = recordstore.getNumRecords();
            // Empty records are skipped and stay at 0; a read failure stops reading, but the
            // scores read so far are still used.
            for (int recordId = 1; recordId <= recordCount; recordId++) {
                int size = recordstore.getRecordSize(recordId);
                if (size > 0) {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(recordId));
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    scores[recordId - 1] = datainputstream.readInt();
                    datainputstream.close();
                    bytearrayinputstream.close();
                }
            }

        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
        // replace the lowest lower score, the sort below restores the order
        for (int i = 4; i >= 0; i--)
            if (scores[i] < newScore) {
                // Scanning from the bottom, the first slot lower than newScore takes it, which on
                // a sorted list is always slot 4. Example: [90, 70, 50, 30, 10] with 60 gives [90,
                // 70, 50, 30, 60], which the sort below turns into [90, 70, 60, 50, 30]. A score
                // no higher than the lowest entry changes nothing.
                scores[i] = newScore;
                break;
            }

        // Five passes of adjacent swaps put the five scores in descending order.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++)
                if (scores[j] < scores[j + 1]) {
                    int swap = scores[j];
                    scores[j] = scores[j + 1];
                    scores[j + 1] = swap;
                }

        }

        try {
            for (int recordId = 1; recordId <= 5; recordId++) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(scores[recordId - 1]);
                dataoutputstream.flush();
                byte data[] = bytearrayoutputstream.toByteArray();
                // With exactly five records, ids 1 to 5 are overwritten in place; with any other
                // count, five new records are added.
                if (recordCount == 5)
                    recordstore.setRecord(recordId, data, 0, data.length);
                else
                    recordstore.addRecord(data, 0, data.length);
                dataoutputstream.close();
                bytearrayoutputstream.close();
            }
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
        try {
            recordstore.closeRecordStore();
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    private static void openRecordStore(String name) {
        try {
            // Creates the store if it is missing; on failure recordStore keeps its previous value.
            recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    private static void ensureRecordCount(int count) {
        try {
            int current = recordStore.getNumRecords();
            if (current < count) {
                // Appends empty records until at least count exist, so that setRecord(count, ...)
                // has a record to write. Example: a store with 3 records and count 8 gets 5 empty
                // ones.
                for (int k = current + 1; k <= count; k++)
                    recordStore.addRecord(null, 0, 0);

            }
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    private static void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        }
        catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    /**
     * Reads an int from record index of store name and returns defaultValue for an empty record or
     * any failure; the store is closed in finally on every path.
     */
    public static int readIntRecord(String name, int index, int defaultValue) {
        try {
            openRecordStore(name);
            byte data[] = recordStore.getRecord(index);
            // getRecord returns null for a record with no data.
            if (data == null)
                return defaultValue;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            return datainputstream.readInt();
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
            return defaultValue;
        }
        finally {
            closeRecordStore();
        }
    }

    /**
     * Boolean counterpart of readIntRecord, with the same default handling and closing.
     */
    public static boolean readBooleanRecord(String name, int index, boolean defaultValue) {
        try {
            openRecordStore(name);
            byte data[] = recordStore.getRecord(index);
            if (data == null)
                return defaultValue;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            return datainputstream.readBoolean();
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
            return defaultValue;
        }
        finally {
            closeRecordStore();
        }
    }

    /**
     * Stores value as a 4-byte big-endian int in record index, after padding the store with empty
     * records so that index exists. Errors are printed, and the store is closed in finally.
     */
    public static void writeIntRecord(String name, int index, int value) {
        try {
            openRecordStore(name);
            ensureRecordCount(index);
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(value);
                dataoutputstream.flush();
                byte data[] = bytearrayoutputstream.toByteArray();
                recordStore.setRecord(index, data, 0, data.length);
            }
            catch (Exception _ex) {
                _ex.printStackTrace();
            }
        }
        finally {
            closeRecordStore();
        }
    }

    /**
     * Boolean counterpart of writeIntRecord; the record holds one byte.
     */
    public static void writeBooleanRecord(String name, int index, boolean value) {
        try {
            openRecordStore(name);
            ensureRecordCount(index);
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(value);
                dataoutputstream.flush();
                byte data[] = bytearrayoutputstream.toByteArray();
                recordStore.setRecord(index, data, 0, data.length);
            }
            catch (Exception _ex) {
                _ex.printStackTrace();
            }
        }
        finally {
            closeRecordStore();
        }
    }

    public static synchronized void stopMusic() {
        // Cleared first, so the next playMusic starts a track even if it is the same resource as
        // before.
        currentMusic = "";
        if (musicPlayer == null)
            return;
        try {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static synchronized void setMusicVolume(int volume) {
        if (musicPlayer == null) {
            return;
        } else {
            // MIDP: a name without a package means javax.microedition.media.control; the host
            // (MicroEmulator) answers only that short form.
            VolumeControl volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl");
            // setLevel keeps the level within 0 to 100.
            volumecontrol.setLevel(volume);
            return;
        }
    }

    public static synchronized void playMusic(String resource, int loopCount) {
        // Compares references. Passing the same String object as the playing track, such as an
        // entry of levelMusicFiles, returns at once, while an equal but separate string restarts
        // the music.
        if (resource == currentMusic) {
            return;
        } else {
            stopMusic();
            // Also a reference test against "". Nothing starts while soundOn is false, but the old
            // track has already been stopped by then.
            if (resource != "" && soundOn) {
                InputStream inputstream = midlet.getClass().getResourceAsStream(resource);
                try {
                    musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
                    musicPlayer.prefetch();
                    // Starts from the beginning. A loopCount of -1 repeats without end, while 0 is
                    // rejected by setLoopCount with IllegalArgumentException, which the catch
                    // prints.
                    musicPlayer.setMediaTime(0L);
                    musicPlayer.setLoopCount(loopCount);
                    setMusicVolume(musicVolume);
                    musicPlayer.start();
                    // Recorded only after start succeeds, so a failed start leaves currentMusic as
                    // "" and the next call tries again.
                    currentMusic = resource;
                }
                catch (Exception _ex) {
                    _ex.printStackTrace();
                }
                return;
            } else {
                return;
            }
        }
    }

    public static void loadFontImages() {
        try {
            // The font and line images are loaded on every call; the icons only when they are not
            // loaded yet.
            fontImage = Image.createImage("/font.png");
            // Font frames are 8 by 12 pixels, and drawText's frame numbers index this sheet.
            fontSprite = new Sprite(fontImage, 8, 12);
            horizLineImage = Image.createImage("/horiz_line.png");
            if (iconsImage == null) {
                iconsImage = Image.createImage("/icons.png");
                iconSprite = new Sprite(iconsImage, 19, 19);
            }
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public static void loadMenuImages() {
        try {
            if (billetsImage == null) {
                billetsImage = Image.createImage("/billets.png");
                // Each menu image is loaded only once. Billet frames are 180 by 16 pixels, which
                // is why drawMenuCursor places the second piece of a wide bar 180 pixels to the
                // right.
                billetsSprite = new Sprite(billetsImage, 180, 16);
            }
            if (bannerImage == null)
                bannerImage = Image.createImage("/menu_pict.png");
            if (brickImage == null)
                brickImage = Image.createImage("/menu_backgr.png");
            if (cornerImage == null)
                cornerImage = Image.createImage("/menu_ver.png");
            if (iconsImage == null) {
                iconsImage = Image.createImage("/icons.png");
                iconSprite = new Sprite(iconsImage, 19, 19);
            }
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
    public static Image djLogoImage = null;
    public static TankGameCanvas canvas = null;

    /**
     * Draws str with fontSprite from startx, starty and returns the y of the last line; an empty
     * string returns 0. textStyle 0, 1 and 2 shift glyph frames by 0, 180 and 322. Left-aligned
     * text wraps words against area_width. Centred text is measured in one pass and drawn in a
     * second, each line centred on startx, and useFontWidths decides whether centred text breaks
     * into lines at all.
     */
    public static int drawText(String str, Graphics g, int area_width, int startx, int starty, int textStyle, boolean useFontWidths, boolean centered) {
        int firstPass;
        int charIndex;
        int pass;
        if(str.length() <= 0) {
            return 0;
        } else {
            firstPass = 0;
            int endPos;
            // Only the text before a '|' at position 1 or later is drawn; a '|' at position 0 is
            // kept.
            if((endPos = str.indexOf("|")) > 0) {
                str = str.substring(firstPass, endPos);
            }

            if(str.charAt(0) == 95) {
                str = str.substring(1);
            }

            // Glyphs are painted only while yPos is above -10 and below this height, but layout
            // goes on, so the returned y stays correct.
            int canvas_height = canvas.getHeight();
            int maxlen = str.length();
            // iconFrame -1 and iconWidth 21 are the idle values that the '^' handling restores
            // after each icon.
            int iconFrame = -1;
            int iconWidth = 21;
            int symbol = 0;
            int xPos = startx;
            int yPos = starty;
            // widths of the lines, measured in the first pass when centering
            int[] lineWidths = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            int line = 0;
            // Set after the first frame of a key glyph, so the next loop turn reads no character
            // and draws frame symbol + 1 instead.
            boolean skipChar = false;
            firstPass = 1;
            // centered text takes two passes: pass 0 measures, pass 1 draws
            if(centered) {
                firstPass = 0;
                xPos = 0;
            }

            if(fontSprite == null) {
                loadFontImages();
            }

            for(pass = firstPass; pass <= 1; ++pass) {
                // Each pass restarts from the top line, so both passes see the same positions.
                line = 0;
                yPos = starty;
                if(pass == 1) {
                    if(centered) {
                        // The first centred line starts half its measured width to the left of
                        // startx, and line moves ahead by one, so in this pass line names the next
                        // line's width.
                        xPos = startx - lineWidths[0] / 2;
                        ++line;
                    } else {
                        xPos = startx;
                    }
                }

                for(charIndex = 0; charIndex <= maxlen - 1; ++charIndex) {
                    if(skipChar) {
                        // second half of a two-frame glyph
                        ++symbol;
                        skipChar = false;
                    } else {
                        // Maps each character to a glyph number. Cyrillic capitals from U+0410
                        // give 0 to 28, lower case from U+0430 gives 29 to 60, '0' to '9' give 61
                        // to 70, 'A' to 'Z' give 90 to 115 and 'a' to 'z' give 116 to 141. 'Ё'
                        // shares 5 with 'Е' and 'ё' shares 34 with 'е'. A space is -1, '~' is -2
                        // and '_' is -3.
                        switch(str.charAt(charIndex)) {
                            case 32:
                                symbol = -1;
                                break;
                            case 33:
                                symbol = 78;
                                break;
                            case 34:
                            case 39:
                                symbol = 89;
                                break;
                            case 35:
                                // '#' takes the next character. Digits, '*', '#', '<', '>' and the
                                // letters F, J, L, R and T pick the first frame of a two-frame key
                                // glyph numbered from 142 up. The letters d, f, m, r, s, t and w
                                // are commands that use up the character and draw no glyph.
                                // Example: "#5" draws glyphs 174 and 175, 16 pixels in all.
                                switch(str.charAt(charIndex + 1)) {
                                    case 42:
                                        symbol = 154;
                                        skipChar = true;
                                        break;
                                    case 48:
                                        symbol = 158;
                                        skipChar = true;
                                        break;
                                    case 49:
                                        symbol = 160;
                                        skipChar = true;
                                        break;
                                    case 50:
                                        symbol = 170;
                                        skipChar = true;
                                        break;
                                    case 51:
                                        symbol = 162;
                                        skipChar = true;
                                        break;
                                    case 52:
                                        symbol = 172;
                                        skipChar = true;
                                        break;
                                    case 53:
                                        symbol = 174;
                                        skipChar = true;
                                        break;
                                    case 54:
                                        symbol = 176;
                                        skipChar = true;
                                        break;
                                    case 55:
                                        symbol = 164;
                                        skipChar = true;
                                        break;
                                    case 56:
                                        symbol = 178;
                                        skipChar = true;
                                        break;
                                    case 57:
                                        symbol = 166;
                                        skipChar = true;
                                        break;
                                    case 62:
                                        symbol = 150;
                                        skipChar = true;
                                        break;
                                    case 70:
                                        symbol = 152;
                                        skipChar = true;
                                        break;
                                    case 74:
                                        symbol = 146;
                                        skipChar = true;
                                        break;
                                    case 76:
                                        symbol = 142;
                                        skipChar = true;
                                        break;
                                    case 82:
                                        symbol = 144;
                                        skipChar = true;
                                        break;
                                    case 84:
                                        symbol = 168;
                                        skipChar = true;
                                        break;
                                    case 35:
                                        symbol = 156;
                                        skipChar = true;
                                        break;
                                    case 60:
                                        symbol = 148;
                                        skipChar = true;
                                        break;
                                    case 100:
                                        ++charIndex;
                                        // The logo is drawn only in the draw pass, so centred
                                        // measuring gives it no width.
                                        if(pass == 1) {
                                            // The image is loaded once and kept in djLogoImage for
                                            // later calls.
                                            if(djLogoImage == null) {
                                                try {
                                                    djLogoImage = Image.createImage("/dj_logo.png");
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Anchor 17 is Graphics.HCENTER | Graphics.TOP; the
                                            // logo is centred 3 pixels left of the area's middle
                                            // and overlaps the current line by 10 pixels.
                                            g.drawImage(djLogoImage, area_width / 2 - 3, yPos - 10, 17);
                                            // Later lines move down by the logo's height less 10.
                                            yPos += djLogoImage.getHeight() - 10;
                                        }
                                        continue;
                                    case 102:
                                        ++charIndex;
                                        if(pass == 1) {
                                            iconSprite.setFrame(1);
                                            iconSprite.setPosition(xPos, yPos - 8);
                                            iconSprite.paint(g);
                                        }

                                        // The advance is applied in both passes so that measured
                                        // and drawn widths agree: 19 pixels for '#f' and 20 for
                                        // '#m'.
                                        xPos += 19;
                                        continue;
                                    case 109:
                                        ++charIndex;
                                        if(pass == 1) {
                                            iconSprite.setFrame(0);
                                            iconSprite.setPosition(xPos, yPos - 8);
                                            iconSprite.paint(g);
                                        }

                                        xPos += 20;
                                        continue;
                                    case 114:
                                        ++charIndex;
                                        if(pass == 1) {
                                            // Styles change only in pass 1, since widths come from
                                            // glyphWidths by glyph number alone. A style holds
                                            // until the next '#r', '#t' or '#w' or the end of the
                                            // call.
                                            textStyle = 1;
                                        }
                                        continue;
                                    case 115:
                                        ++charIndex;
                                        if(pass == 1) {
                                            // horizLineImage is centred on area_width / 2; xPos and
                                            // yPos stay put.
                                            g.drawImage(horizLineImage, area_width / 2, yPos, 17);
                                        }
                                        continue;
                                    case 116:
                                        ++charIndex;
                                        if(pass == 1) {
                                            textStyle = 2;
                                        }
                                        continue;
                                    case 119:
                                        ++charIndex;
                                        if(pass == 1) {
                                            textStyle = 0;
                                        }
                                        continue;
                                }
                                break;
                            case 36:
                                symbol = 86;
                                break;
                            case 37:
                                symbol = 80;
                                break;
                            case 38:
                                symbol = 87;
                                break;
                            case 40:
                                symbol = 76;
                                break;
                            case 41:
                                symbol = 77;
                                break;
                            case 42:
                                symbol = 88;
                                // '*' gets 2 extra pixels before its glyph.
                                xPos += 2;
                                break;
                            case 43:
                                symbol = 72;
                                break;
                            case 44:
                                symbol = 74;
                                break;
                            case 45:
                                symbol = 71;
                                break;
                            case 46:
                                symbol = 75;
                                break;
                            case 48:
                                symbol = 61;
                                break;
                            case 49:
                                symbol = 62;
                                break;
                            case 50:
                                symbol = 63;
                                break;
                            case 51:
                                symbol = 64;
                                break;
                            case 52:
                                symbol = 65;
                                break;
                            case 53:
                                symbol = 66;
                                break;
                            case 54:
                                symbol = 67;
                                break;
                            case 55:
                                symbol = 68;
                                break;
                            case 56:
                                symbol = 69;
                                break;
                            case 57:
                                symbol = 70;
                                break;
                            case 58:
                                symbol = 84;
                                break;
                            case 60:
                                symbol = 82;
                                break;
                            case 61:
                                symbol = 73;
                                break;
                            case 62:
                                symbol = 83;
                                break;
                            case 63:
                                symbol = 79;
                                break;
                            case 64:
                                symbol = 85;
                                break;
                            case 65:
                                symbol = 90;
                                break;
                            case 66:
                                symbol = 91;
                                break;
                            case 67:
                                symbol = 92;
                                break;
                            case 68:
                                symbol = 93;
                                break;
                            case 69:
                                symbol = 94;
                                break;
                            case 70:
                                symbol = 95;
                                break;
                            case 71:
                                symbol = 96;
                                break;
                            case 72:
                                symbol = 97;
                                break;
                            case 73:
                                symbol = 98;
                                break;
                            case 74:
                                symbol = 99;
                                break;
                            case 75:
                                symbol = 100;
                                break;
                            case 76:
                                symbol = 101;
                                break;
                            case 77:
                                symbol = 102;
                                break;
                            case 78:
                                symbol = 103;
                                break;
                            case 79:
                                symbol = 104;
                                break;
                            case 80:
                                symbol = 105;
                                break;
                            case 81:
                                symbol = 106;
                                break;
                            case 82:
                                symbol = 107;
                                break;
                            case 83:
                                symbol = 108;
                                break;
                            case 84:
                                symbol = 109;
                                break;
                            case 85:
                                symbol = 110;
                                break;
                            case 86:
                                symbol = 111;
                                break;
                            case 87:
                                symbol = 112;
                                break;
                            case 88:
                                symbol = 113;
                                break;
                            case 89:
                                symbol = 114;
                                break;
                            case 90:
                                symbol = 115;
                                break;
                            case 92:
                                symbol = 81;
                                break;
                            case 94:
                                // inline icon: the next character selects the frame of iconSprite
                                switch(str.charAt(charIndex + 1)) {
                                    // These cases fall through on purpose. Each one claims
                                    // iconFrame only while it is still -1, so the first
                                    // matching case sets the frame and the rest pass down to the
                                    // shared drawing code under case 121. A case ending in break
                                    // would skip that code.
                                    case 48:
                                        // Frame 0 is never painted, because of the paint test
                                        // below, so '^0' only moves 21 pixels to the right.
                                        iconFrame = 0;
                                        iconWidth = 21;
                                    case 49:
                                        if(iconFrame == -1) {
                                            iconFrame = 1;
                                            iconWidth = 21;
                                        }

                                    case 50:
                                        if(iconFrame == -1) {
                                            iconFrame = 2;
                                        }

                                    case 51:
                                        if(iconFrame == -1) {
                                            iconFrame = 3;
                                        }

                                    case 52:
                                        if(iconFrame == -1) {
                                            iconFrame = 4;
                                        }

                                    case 53:
                                        if(iconFrame == -1) {
                                            iconFrame = 5;
                                        }

                                    case 54:
                                        if(iconFrame == -1) {
                                            iconFrame = 6;
                                        }

                                    case 55:
                                        if(iconFrame == -1) {
                                            iconFrame = 7;
                                        }

                                    case 56:
                                        if(iconFrame == -1) {
                                            iconFrame = 8;
                                        }

                                    case 57:
                                        if(iconFrame == -1) {
                                            iconFrame = 9;
                                        }

                                    case 97:
                                        if(iconFrame == -1) {
                                            iconFrame = 10;
                                        }

                                    case 98:
                                        if(iconFrame == -1) {
                                            iconFrame = 11;
                                        }

                                    case 99:
                                        if(iconFrame == -1) {
                                            iconFrame = 12;
                                        }

                                    case 100:
                                        if(iconFrame == -1) {
                                            iconFrame = 13;
                                        }

                                    case 101:
                                        if(iconFrame == -1) {
                                            iconFrame = 15;
                                        }

                                    case 102:
                                        if(iconFrame == -1) {
                                            iconFrame = 16;
                                        }

                                    case 103:
                                        if(iconFrame == -1) {
                                            iconFrame = 18;
                                        }

                                    case 104:
                                        if(iconFrame == -1) {
                                            iconFrame = 19;
                                        }

                                    case 105:
                                        if(iconFrame == -1) {
                                            iconFrame = 20;
                                        }

                                    case 106:
                                        if(iconFrame == -1) {
                                            iconFrame = 21;
                                        }

                                    case 107:
                                        if(iconFrame == -1) {
                                            iconFrame = 22;
                                        }

                                    case 108:
                                        if(iconFrame == -1) {
                                            iconFrame = 23;
                                        }

                                    case 109:
                                        if(iconFrame == -1) {
                                            iconFrame = 24;
                                        }

                                    case 110:
                                        if(iconFrame == -1) {
                                            iconFrame = 25;
                                        }

                                    case 111:
                                        if(iconFrame == -1) {
                                            iconFrame = 26;
                                        }

                                    case 112:
                                        if(iconFrame == -1) {
                                            iconFrame = 27;
                                        }

                                    case 113:
                                        if(iconFrame == -1) {
                                            iconFrame = 28;
                                        }

                                    case 114:
                                        if(iconFrame == -1) {
                                            iconFrame = 29;
                                        }

                                    case 115:
                                        if(iconFrame == -1) {
                                            iconFrame = 30;
                                            // '^s' and '^t' are 14 pixels wide, '^u' is 6 and all
                                            // the others are 21. Example: "^s Text" paints frame
                                            // 30, advances 14, and the space then adds 5.
                                            iconWidth = 14;
                                        }

                                    case 116:
                                        if(iconFrame == -1) {
                                            iconFrame = 31;
                                            iconWidth = 14;
                                        }

                                    case 117:
                                        if(iconFrame == -1) {
                                            iconFrame = 32;
                                            iconWidth = 6;
                                        }

                                    case 118:
                                        if(iconFrame == -1) {
                                            iconFrame = 33;
                                            iconWidth = 21;
                                        }

                                    case 119:
                                        if(iconFrame == -1) {
                                            iconFrame = 34;
                                            iconWidth = 21;
                                        }

                                    case 120:
                                        if(iconFrame == -1) {
                                            iconFrame = 35;
                                            iconWidth = 21;
                                        }

                                    case 121:
                                        if(iconFrame == -1) {
                                            iconFrame = 36;
                                            iconWidth = 21;
                                        }

                                        // Uses up the code character after '^'.
                                        ++charIndex;
                                        // Icons are painted 8 pixels above the text line and only
                                        // in the draw pass; the advance applies in both passes.
                                        if(pass == 1 && iconFrame != 0) {
                                            iconSprite.setFrame(iconFrame);
                                            iconSprite.setPosition(xPos, yPos - 8);
                                            iconSprite.paint(g);
                                        }

                                        // Restores the idle values so that the next '^' starts its
                                        // case search afresh.
                                        xPos += iconWidth;
                                        iconWidth = 21;
                                        iconFrame = -1;
                                        continue;
                                    default:
                                        break;
                                }
                                break;
                            case 95:
                                symbol = -3;
                                break;
                            case 97:
                                symbol = 116;
                                break;
                            case 98:
                                symbol = 117;
                                break;
                            case 99:
                                symbol = 118;
                                break;
                            case 100:
                                symbol = 119;
                                break;
                            case 101:
                                symbol = 120;
                                break;
                            case 102:
                                symbol = 121;
                                break;
                            case 103:
                                symbol = 122;
                                break;
                            case 104:
                                symbol = 123;
                                break;
                            case 105:
                                symbol = 124;
                                break;
                            case 106:
                                symbol = 125;
                                break;
                            case 107:
                                symbol = 126;
                                break;
                            case 108:
                                symbol = 127;
                                break;
                            case 109:
                                symbol = 128;
                                break;
                            case 110:
                                symbol = 129;
                                break;
                            case 111:
                                symbol = 130;
                                break;
                            case 112:
                                symbol = 131;
                                break;
                            case 113:
                                symbol = 132;
                                break;
                            case 114:
                                symbol = 133;
                                break;
                            case 115:
                                symbol = 134;
                                break;
                            case 116:
                                symbol = 135;
                                break;
                            case 117:
                                symbol = 136;
                                break;
                            case 118:
                                symbol = 137;
                                break;
                            case 119:
                                symbol = 138;
                                break;
                            case 120:
                                symbol = 139;
                                break;
                            case 121:
                                symbol = 140;
                                break;
                            case 122:
                                symbol = 141;
                                break;
                            case 126:
                                symbol = -2;
                                break;
                            case 1025:
                            case 1045:
                                symbol = 5;
                                break;
                            case 1040:
                                symbol = 0;
                                break;
                            case 1041:
                                symbol = 1;
                                break;
                            case 1042:
                                symbol = 2;
                                break;
                            case 1043:
                                symbol = 3;
                                break;
                            case 1044:
                                symbol = 4;
                                break;
                            case 1046:
                                symbol = 6;
                                break;
                            case 1047:
                                symbol = 7;
                                break;
                            case 1048:
                                symbol = 8;
                                break;
                            case 1049:
                                // 'Й' reuses the 'И' glyph and paints frame 71 over it, one pixel
                                // right and 6 pixels up, always without a style offset; the
                                // advance is that of glyph 8.
                                symbol = 8;
                                if(pass == 1) {
                                    fontSprite.setFrame(symbol + 63);
                                    fontSprite.setPosition(xPos + 1, yPos - 6);
                                    fontSprite.paint(g);
                                }
                                break;
                            case 1050:
                                symbol = 9;
                                break;
                            case 1051:
                                symbol = 10;
                                break;
                            case 1052:
                                symbol = 11;
                                break;
                            case 1053:
                                symbol = 12;
                                break;
                            case 1054:
                                symbol = 13;
                                break;
                            case 1055:
                                symbol = 14;
                                break;
                            case 1056:
                                symbol = 15;
                                break;
                            case 1057:
                                symbol = 16;
                                break;
                            case 1058:
                                symbol = 17;
                                break;
                            case 1059:
                                symbol = 18;
                                break;
                            case 1060:
                                symbol = 19;
                                break;
                            case 1061:
                                symbol = 20;
                                break;
                            case 1062:
                                symbol = 21;
                                break;
                            case 1063:
                                symbol = 22;
                                break;
                            case 1064:
                                symbol = 23;
                                break;
                            case 1065:
                                symbol = 24;
                                break;
                            case 1067:
                                symbol = 25;
                                break;
                            case 1069:
                                symbol = 26;
                                break;
                            case 1070:
                                symbol = 27;
                                break;
                            case 1071:
                                symbol = 28;
                                break;
                            case 1072:
                                symbol = 29;
                                break;
                            case 1073:
                                symbol = 30;
                                break;
                            case 1074:
                                symbol = 31;
                                break;
                            case 1075:
                                symbol = 32;
                                break;
                            case 1076:
                                symbol = 33;
                                break;
                            case 1077:
                            case 1105:
                                symbol = 34;
                                break;
                            case 1078:
                                symbol = 35;
                                break;
                            case 1079:
                                symbol = 36;
                                break;
                            case 1080:
                                symbol = 37;
                                break;
                            case 1081:
                                symbol = 38;
                                break;
                            case 1082:
                                symbol = 39;
                                break;
                            case 1083:
                                symbol = 40;
                                break;
                            case 1084:
                                symbol = 41;
                                break;
                            case 1085:
                                symbol = 42;
                                break;
                            case 1086:
                                symbol = 43;
                                break;
                            case 1087:
                                symbol = 44;
                                break;
                            case 1088:
                                symbol = 45;
                                break;
                            case 1089:
                                symbol = 46;
                                break;
                            case 1090:
                                symbol = 47;
                                break;
                            case 1091:
                                symbol = 48;
                                break;
                            case 1092:
                                symbol = 49;
                                break;
                            case 1093:
                                symbol = 50;
                                break;
                            case 1094:
                                symbol = 51;
                                break;
                            case 1095:
                                symbol = 52;
                                break;
                            case 1096:
                                symbol = 53;
                                break;
                            case 1097:
                                symbol = 54;
                                break;
                            case 1098:
                                symbol = 55;
                                break;
                            case 1099:
                                symbol = 56;
                                break;
                            case 1100:
                                symbol = 57;
                                break;
                            case 1101:
                                symbol = 58;
                                break;
                            case 1102:
                                symbol = 59;
                                break;
                            case 1103:
                                symbol = 60;
                                break;
                            default:
                                symbol = 71;
                                break;
                        }
                    }

                    if(symbol >= 0) {
                        // Draw pass only, and only inside the vertical window.
                        if(pass == 1 && yPos > -10 && yPos < canvas_height) {
                            if(symbol <= 141) {
                                // Normal glyphs take the style offset. Example: 'a' is glyph 116,
                                // which is frame 296 in style 1 and frame 438 in style 2.
                                switch(textStyle) {
                                    case 0:
                                        fontSprite.setFrame(symbol);
                                        break;
                                    case 1:
                                        fontSprite.setFrame(symbol + 180);
                                        break;
                                    case 2:
                                        if(symbol <= 141) {
                                            fontSprite.setFrame(symbol + 180 + 142);
                                        } else {
                                            fontSprite.setFrame(symbol + 180);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                fontSprite.setPosition(xPos, yPos);
                            } else {
                                // Key glyphs from 142 up keep their base frame in every style and
                                // sit 1 pixel higher. In style 0, a red box 8 by 12 pixels is
                                // filled behind each frame first.
                                fontSprite.setFrame(symbol);
                                fontSprite.setPosition(xPos, yPos - 1);
                                if(textStyle == 0) {
                                    g.setColor(200, 0, 0);
                                    g.fillRect(xPos, yPos - 1, glyphWidths[symbol] + 1, 12);
                                }
                            }

                            fontSprite.paint(g);
                        }

                        // glyphWidths is indexed by glyph number, so it needs entries up to 179.
                        // Each glyph is followed by a 1-px gap.
                        xPos += glyphWidths[symbol] + 1;
                    } else if(!centered) {
                        // Left-aligned spacing: finds where the next word ends to decide whether
                        // to wrap.
                        if((endPos = str.indexOf(' ', charIndex + 1)) == -1) {
                            endPos = maxlen;
                        }

                        // wrap when the next word does not fit, or on '~'
                        if((endPos - charIndex - 1) * 6 + 3 > area_width - xPos && charIndex + 1 < maxlen && str.charAt(charIndex + 1) != 126) {
                            // Wraps when the next word, estimated at 6 pixels a character plus 3,
                            // does not fit in area_width - xPos, unless the next character is '~',
                            // which breaks the line itself. Example: a space at index 10 with the
                            // next space at 17 gives 6 characters, or 39 pixels, so it wraps when
                            // fewer than 39 pixels remain.
                            xPos = startx;
                            yPos += lineHeight;
                            ++line;
                        } else if(symbol == -2) {
                            // '~' breaks the line; a space or '_' that does not cause a wrap adds
                            // 5 pixels.
                            xPos = startx;
                            yPos += lineHeight;
                            ++line;
                        } else {
                            xPos += 5;
                        }
                    } else if(useFontWidths) {
                        // Centred measuring pass with the same wrap rule. The width of each
                        // finished line, less its last 1-pixel gap, goes into lineWidths, and x
                        // restarts at 0.
                        if(pass == 0) {
                            if((endPos = str.indexOf(' ', charIndex + 1)) == -1) {
                                endPos = maxlen;
                            }

                            if((endPos - charIndex - 1) * 6 + 3 > area_width - xPos && charIndex + 1 < maxlen && str.charAt(charIndex + 1) != 126) {
                                lineWidths[line] = xPos - 1;
                                xPos = 0;
                                yPos += lineHeight;
                                ++line;
                                if(str.charAt(charIndex + 1) == 126) {
                                    ++charIndex;
                                }
                            } else if(symbol == -2) {
                                lineWidths[line] = xPos - 1;
                                xPos = 0;
                                yPos += lineHeight;
                                ++line;
                            } else {
                                xPos += 5;
                            }
                        } else if(xPos + 3 >= startx + lineWidths[line - 1] / 2) {
                            // Draw pass of centred text. At a space, '_' or '~', the line ends
                            // once x reaches the end recorded for it, lineWidths[line - 1] / 2 to
                            // the right of startx, with 3 pixels of slack; the next line then
                            // starts half of lineWidths[line] to the left of startx. A '~' adds
                            // nothing in this pass, because the recorded widths already end the
                            // line there.
                            xPos = startx - lineWidths[line] / 2;
                            yPos += lineHeight;
                            ++line;
                        } else if(symbol == -1 || symbol == -3) {
                            // Spaces and '_' add 5 pixels in the draw pass, as they did in the
                            // measuring pass.
                            xPos += 5;
                        }
                    } else {
                        // Centred text with useFontWidths false never breaks; it is measured as
                        // one line and centred as a whole.
                        xPos += 5;
                    }
                }

                if(pass == 0) {
                    // Records the width of the last line, which has no break after it.
                    lineWidths[line] = xPos - 1;
                }
            }

            lineCount = line;
            return yPos;
        }
    }

    /**
     * textX is passed to drawText as startx and from_y as starty. bottomMargin is added to the
     * returned y as extra height below the last line. Returns drawText's result.
     */
    public static int drawScrollableText(String str, Graphics g, int area_width, int area_height, int bottomMargin, int from_y, int textX, int to_y, boolean isBold, boolean mainMenu, boolean isList) {
        // Leaves 7 pixels for the scroll bar unless mainMenu is set, which also turns on centring;
        // isBold selects style 1.
        int y = drawText(str, g, area_width - (mainMenu?0:7), textX, from_y, isBold?1:0, true, mainMenu);
        // The scroll handle is one eighth of the area height.
        int handleHeight = area_height / 8;
        int handle_pos = 0;
        if(y + bottomMargin > area_height) {
            // The denominator equals the overflow before scrolling, because y drops by the same
            // amount as from_y. So the handle runs from 0 at from_y == to_y to the bottom once the
            // scroll reaches that overflow. Example: area_height 320, to_y 40, from_y -60, y 440
            // and bottomMargin 20 give 280 * 100 / 240 = 116.
            handle_pos = (area_height - handleHeight) * (to_y - from_y) / (y + bottomMargin - from_y - area_height + to_y);
        } else {
            // When the text fits, the handle sits at the bottom.
            handle_pos = area_height - handleHeight;
        }

        // scroll bar
        if(isList && (y + bottomMargin > area_height || from_y < to_y)) {
            // The bar is shown only for lists that overflow or are scrolled away from to_y: a dark
            // red strip 3 pixels wide at the right edge with a white handle 2 pixels wide.
            g.setColor(50, 0, 0);
            g.fillRect(area_width - 3, 0, 3, area_height);
            g.setColor(255, 255, 255);
            g.fillRect(area_width - 3, handle_pos, 2, handleHeight);
        }

        // When to_y is above 30, the band from 0 to to_y - 5 is filled black, covering text that
        // has scrolled above that line.
        if(to_y > 30) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, area_width - 3, to_y - 5);
        }

        return y;
    }

	public static long getTotalMemoryKb()
	{
		// Both memory figures are whole kilobytes, rounded down.
		return Runtime.getRuntime().totalMemory() / 1024L;
	}

	public static long getFreeMemoryKb()
	{
		return Runtime.getRuntime().freeMemory() / 1024L;
	}

	public static void deleteRecordStore(String recordStoreString)
	{
		try
		{
			// Failures, including a store that does not exist, are printed and ignored.
			RecordStore.deleteRecordStore(recordStoreString);
		}
		catch (RecordStoreException recordstoreexception)
		{
			recordstoreexception.printStackTrace();
		}
	}

	/**
	 * Writes the player's state into record recordId of the store saves. The order is the level
	 * index, fifteen ints of unit stats, items and upgrades as chars, then the three ally quotas;
	 * loadGame reads in the same order.
	 */
	public static void saveGame(int recordId)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("saves", true);
			// Padding to six records makes setRecord valid for ids 1 to 6; an id outside that
			// range throws InvalidRecordIDException, which is printed.
			while (store.getNumRecords() < 6)
			{
				store.addRecord(null, 0, 0);
			}
			dos.writeInt(game.levelIndex);
			dos.writeInt(game.playerUnit.health);
			dos.writeInt(game.playerUnit.maxHealth);
			dos.writeInt(game.playerUnit.score);
			dos.writeInt(game.playerUnit.experience);
			dos.writeInt(game.playerUnit.armor);
			dos.writeInt(game.playerUnit.maxEnergy);
			dos.writeInt(game.playerUnit.energy);
			dos.writeInt(game.playerUnit.money);
			dos.writeInt(game.playerUnit.rank);
			dos.writeInt(game.playerUnit.strength);
			dos.writeInt(game.playerUnit.accuracy);
			dos.writeInt(game.playerUnit.maxArmor);
			dos.writeInt(game.playerUnit.selectedItem);
			dos.writeInt(game.playerUnit.lastWeapon);
			dos.writeInt(game.playerUnit.lastItem);
			// Array lengths are not stored, so loadGame must see arrays of the same length. If
			// both hold 24 chars, a record is 64 + 96 + 12 = 172 bytes.
			for (int i = 0; i < game.playerUnit.items.length; i++)
			{
				dos.writeChar(game.playerUnit.items[i]);
			}
			for (int i = 0; i < game.playerUnit.upgrades.length; i++)
			{
				dos.writeChar(game.playerUnit.upgrades[i]);
			}
			dos.writeInt(game.playerUnit.allyQuota1);
			dos.writeInt(game.playerUnit.allyQuota2);
			dos.writeInt(game.playerUnit.allyQuota3);
			dos.flush();
			byte[] data = baos.toByteArray();
			store.setRecord(recordId, data, 0, data.length);
			dos.close();
			baos.close();
		}
		catch (RecordStoreNotOpenException re)
		{
			re.printStackTrace();
		}
		catch (InvalidRecordIDException re)
		{
			re.printStackTrace();
		}
		catch (RecordStoreException re)
		{
			re.printStackTrace();
		}
		catch (IOException re)
		{
			re.printStackTrace();
		}
		finally
		{
			try
			{
				if (store != null)
				{
					// The store is closed whether or not the write succeeded.
					store.closeRecordStore();
				}
			}
			catch (RecordStoreException re)
			{
				re.printStackTrace();
			}
		}
	}

	/**
	 * Restores a slot written by saveGame; a missing store, an empty record or an unknown id
	 * leaves the game as it was.
	 */
	public static void loadGame(int recordId)
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		RecordStore store = null;
		try
		{
			// Not created when missing; the resulting exception is caught and nothing is loaded.
			store = RecordStore.openRecordStore("saves", false);
			for (int id = 1; id <= store.getNumRecords(); id++)
			{
				int recordSize = store.getRecordSize(id);
				// Empty slots are skipped, so an empty recordId ends the loop without loading
				// anything.
				if (recordSize <= 0)
				{
					continue;
				}
				if (id != recordId)
				{
					continue;
				}
				byte[] data = store.getRecord(id);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				game.levelIndex = dis.readInt();
				// The level is started before the stats are read, so the values that follow are
				// written onto whatever playerUnit exists after startLevel returns.
				game.startLevel(false, true, false, true, game.levelIndex);
				game.playerUnit.health = dis.readInt();
				game.playerUnit.maxHealth = dis.readInt();
				game.playerUnit.score = dis.readInt();
				game.playerUnit.experience = dis.readInt();
				game.playerUnit.armor = dis.readInt();
				game.playerUnit.maxEnergy = dis.readInt();
				game.playerUnit.energy = dis.readInt();
				game.playerUnit.money = dis.readInt();
				game.playerUnit.rank = dis.readInt();
				game.playerUnit.strength = dis.readInt();
				game.playerUnit.accuracy = dis.readInt();
				game.playerUnit.maxArmor = dis.readInt();
				game.playerUnit.selectedItem = dis.readInt();
				game.playerUnit.lastWeapon = dis.readInt();
				game.playerUnit.lastItem = dis.readInt();
				for (int i = 0; i < game.playerUnit.items.length; i++)
				{
					game.playerUnit.items[i] = dis.readChar();
				}
				for (int i = 0; i < game.playerUnit.upgrades.length; i++)
				{
					game.playerUnit.upgrades[i] = dis.readChar();
				}
				game.playerUnit.allyQuota1 = dis.readInt();
				game.playerUnit.allyQuota2 = dis.readInt();
				game.playerUnit.allyQuota3 = dis.readInt();
				dis.close();
				bais.close();
				// Only the matching record is read.
				break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (RecordStoreException re)
			{
				re.printStackTrace();
			}
		}
	}

	/**
	 * Key bindings saved by saveControls; the defaults here match the ones loadControls restores
	 * first.
	 */
	public static int keyArrowRight = -4;
	public static int keyArrowLeft = -3;
	public static int keyArrowUp = -1;
	public static int keyArrowDown = -2;
	public static int keyOk = -5;

	/**
	 * -10000 marks an action with no key bound, the same value used for unset pointer positions.
	 */
	public static int workshopKey = -10000;
	public static int infoKey = -10000;
	public static int cheatKey = -10000;
	public static int prevItemKey = -10000;
	public static int nextItemKey = -10000;
	public static int reverseKey = -10000;

	public static int buyKey = -4;
	public static int quickExitKey = -6;
	public static int describeKey = -5;

	public static int digitKey4 = '4';
	public static int digitKey6 = '6';
	public static int digitKey0 = '0';
	public static int digitKey2 = '2';
	public static int digitKey8 = '8';
	public static int digitKey5 = '5';
	public static int digitKey1 = '1';
	public static int digitKey3 = '3';
	public static int digitKey7 = '7';
	public static int digitKey9 = '9';
	public static int keyStar = '*';
	public static int keyHash = '#';
	/**
	 * Alternate keypad codes for buy, describe, quick exit and the cheat action.
	 */
	public static int buyAltKey = '6';
	public static int describeAltKey = '5';
	public static int quickExitAltKey = '1';
	public static int cheatAltKey = '3';

	/**
	 * Writes 32 ints (128 bytes) into record 1 of the store controls, in a fixed order that
	 * loadControls reads back. The order differs from the declaration order, so both lists must
	 * change together.
	 */
	public static void saveControls()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			RecordStore store = RecordStore.openRecordStore("controls", true);
			// Adds empty records until there are at least two, so that record 1 exists.
			while (store.getNumRecords() <= 1)
			{
				store.addRecord(null, 0, 0);
			}
			dos.writeInt(keyArrowLeft);
			dos.writeInt(keyArrowRight);
			dos.writeInt(keyArrowUp);
			dos.writeInt(keyArrowDown);
			dos.writeInt(keyOk);
			dos.writeInt(keySoftLeft);
			dos.writeInt(keySoftRight);
			dos.writeInt(workshopKey);
			dos.writeInt(infoKey);
			dos.writeInt(cheatKey);
			dos.writeInt(prevItemKey);
			dos.writeInt(nextItemKey);
			dos.writeInt(reverseKey);
			dos.writeInt(buyKey);
			dos.writeInt(describeKey);
			dos.writeInt(digitKey4);
			dos.writeInt(digitKey6);
			dos.writeInt(digitKey2);
			dos.writeInt(digitKey8);
			dos.writeInt(digitKey5);
			dos.writeInt(digitKey1);
			dos.writeInt(digitKey3);
			dos.writeInt(digitKey7);
			dos.writeInt(digitKey9);
			dos.writeInt(cheatAltKey);
			dos.writeInt(keyStar);
			dos.writeInt(keyHash);
			dos.writeInt(digitKey0);
			dos.writeInt(buyAltKey);
			dos.writeInt(describeAltKey);
			dos.writeInt(quickExitKey);
			dos.writeInt(quickExitAltKey);
			dos.flush();
			byte[] data = baos.toByteArray();
			store.setRecord(1, data, 0, data.length);
			// The store is closed here, on the success path.
			store.closeRecordStore();
			dos.close();
			baos.close();
		}
		catch (RecordStoreNotOpenException re)
		{
			re.printStackTrace();
		}
		catch (InvalidRecordIDException re)
		{
			re.printStackTrace();
		}
		catch (RecordStoreException re)
		{
			re.printStackTrace();
		}
		catch (IOException re)
		{
			re.printStackTrace();
		}
	}

	/**
	 * Resets every binding to its default, then overwrites them from record 1 of the store
	 * controls when that record exists.
	 */
	public static void loadControls()
	{
		keyArrowLeft = -3;
		keyArrowRight = -4;
		keyArrowUp = -1;
		keyArrowDown = -2;
		keyOk = -5;
		keySoftLeft = -6;
		keySoftRight = -7;
		workshopKey = -10000;
		infoKey = -10000;
		cheatKey = -10000;
		prevItemKey = -10000;
		nextItemKey = -10000;
		reverseKey = -10000;
		buyKey = -4;
		describeKey = -5;
		quickExitKey = -6;
		digitKey4 = '4';
		digitKey6 = '6';
		digitKey2 = '2';
		digitKey8 = '8';
		digitKey5 = '5';
		digitKey1 = '1';
		digitKey3 = '3';
		digitKey7 = '7';
		digitKey9 = '9';
		cheatAltKey = '3';
		keyStar = '*';
		keyHash = '#';
		digitKey0 = '0';
		buyAltKey = '6';
		describeAltKey = '5';
		quickExitAltKey = '1';
		RecordStore store;
		try
		{
			// Not created when missing; the defaults set above stay in force.
			store = RecordStore.openRecordStore("controls", false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		try
		{
			int recordSize = store.getRecordSize(1);
			// An empty record keeps the defaults. A record shorter than 128 bytes sets the fields
			// read before its end and keeps the defaults for the rest.
			if (recordSize > 0)
			{
				byte[] data = store.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				keyArrowLeft = dis.readInt();
				keyArrowRight = dis.readInt();
				keyArrowUp = dis.readInt();
				keyArrowDown = dis.readInt();
				keyOk = dis.readInt();
				keySoftLeft = dis.readInt();
				keySoftRight = dis.readInt();
				workshopKey = dis.readInt();
				infoKey = dis.readInt();
				cheatKey = dis.readInt();
				prevItemKey = dis.readInt();
				nextItemKey = dis.readInt();
				reverseKey = dis.readInt();
				buyKey = dis.readInt();
				describeKey = dis.readInt();
				digitKey4 = dis.readInt();
				digitKey6 = dis.readInt();
				digitKey2 = dis.readInt();
				digitKey8 = dis.readInt();
				digitKey5 = dis.readInt();
				digitKey1 = dis.readInt();
				digitKey3 = dis.readInt();
				digitKey7 = dis.readInt();
				digitKey9 = dis.readInt();
				cheatAltKey = dis.readInt();
				keyStar = dis.readInt();
				keyHash = dis.readInt();
				digitKey0 = dis.readInt();
				buyAltKey = dis.readInt();
				describeAltKey = dis.readInt();
				quickExitKey = dis.readInt();
				quickExitAltKey = dis.readInt();
				dis.close();
				bais.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreException re)
			{
				re.printStackTrace();
			}
		}
	}

	public static String levelMusic(int levelIndex)
	{
		if (levelIndex == -1)
		{
			// Level -1, used for maps loaded from bytes, plays entry 3.
			return levelMusicFiles[3];
		}
		return levelMusicFiles[levelIndex];
	}
	public static Image healthRedImage = null;

	/**
	 * drawMenuCursor draws the second half of a wide cursor only while this is above 180.
	 */
	public static int panelY = 240;

	public static Player bulletSound;

	/**
	 * Draws digits, '+' and '-' from an 8 by 8 sprite sheet, 8 pixels apart; a space only
	 * advances.
	 */
	public static void drawNumber(String str, int capWidth, Graphics g, int x, int y, boolean showCursor)
	{
		// Loads the sheet on first use if loadImages has not run yet.
		if (digitSprite == null)
		{
			try
			{
				panelDigitsImage = Image.createImage("/panel_digits.png");
				digitSprite = new Sprite(panelDigitsImage, 8, 8);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		int xPos = x;
		int yPos = y;
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			switch (ch)
			{
			case '0':
				digitSprite.setFrame(0);
				break;
			case '1':
				digitSprite.setFrame(1);
				break;
			case '2':
				digitSprite.setFrame(2);
				break;
			case '3':
				digitSprite.setFrame(3);
				break;
			case '4':
				digitSprite.setFrame(4);
				break;
			case '5':
				digitSprite.setFrame(5);
				break;
			case '6':
				digitSprite.setFrame(6);
				break;
			case '7':
				digitSprite.setFrame(7);
				break;
			case '8':
				digitSprite.setFrame(8);
				break;
			case '9':
				digitSprite.setFrame(9);
				break;
			case '+':
				// '+' and '-' are frames 31 and 32 of the sheet.
				digitSprite.setFrame(31);
				break;
			case '-':
				digitSprite.setFrame(32);
				break;
			case ' ':
				xPos += 8;
				continue;
			default:
				// other characters are drawn with the sprite's current frame
				break;
			}
			digitSprite.setPosition(xPos, yPos);
			digitSprite.paint(g);
			xPos += 8;
			// The row wraps when xPos passes capWidth - x, an absolute position, and the next row
			// is 12 pixels lower. Example: x 10 and capWidth 50 wrap after the fourth glyph, when
			// xPos reaches 42.
			if (xPos > capWidth - x)
			{
				yPos += 12;
				xPos = x;
			}
		}
		if (showCursor)
		{
			g.setColor(255, 255, 255);
			// A cursor bar 6 pixels wide, placed 7 pixels below the next free position; drawRect
			// covers one more pixel in each direction.
			g.drawRect(xPos, yPos + 7, 6, 1);
		}
	}

	/**
	 * Draws the menu selection bar from billetsSprite: nothing when screenOffset is under 4; frame
	 * 3 (narrow) or 1 (wide) up to 64; frame 2 (narrow) or 0 (wide) above 64. A wide bar also adds
	 * frame 1 180 pixels to the right while panelY is above 180.
	 */
	public static void drawMenuCursor(Graphics g, int x, int y, boolean wide)
	{
		if (!wide)
		{
			if (screenOffset > 64)
			{
				billetsSprite.setFrame(2);
			}
			else
			{
				if (screenOffset < 4)
				{
					return;
				}
				billetsSprite.setFrame(3);
			}
			billetsSprite.setPosition(x, y);
			billetsSprite.paint(g);
		}
		else
		{
			if (screenOffset > 64)
			{
				billetsSprite.setFrame(0);
				billetsSprite.setPosition(x, y);
				billetsSprite.paint(g);
				if (panelY <= 180)
				{
					return;
				}
				billetsSprite.setFrame(1);
				x = 180 + x;
			}
			else
			{
				if (screenOffset < 4)
				{
					return;
				}
				billetsSprite.setFrame(1);
				billetsSprite.setPosition(x, y);
				billetsSprite.paint(g);
				if (panelY <= 180)
				{
					return;
				}
				billetsSprite.setFrame(1);
				x = 180 + x;
			}
			billetsSprite.setPosition(x, y);
			billetsSprite.paint(g);
		}
	}

	/**
	 * Loads every in-game image once. Returns true at once when groundImage is already set, and
	 * false if any image fails to load.
	 */
	public static boolean loadImages()
	{
		System.gc();
		if (groundImage != null)
		{
			return true;
		}
		try
		{
			groundImage = Image.createImage("/ground.png");
			lightTankImage = Image.createImage("/tank_light.png");
			wallsImage = Image.createImage("/walls.png");
			heavyTankImage = Image.createImage("/tank_heavy.png");
			bulletsImage = Image.createImage("/bullets.png");
			explosionBigImage = Image.createImage("/expl_big.png");
			explosionSmallImage = Image.createImage("/expl_small.png");
			plasmaExplosionImage = Image.createImage("/expl_plasma.png");
			ringsImage = Image.createImage("/rings.png");
			spikesImage = Image.createImage("/spikes.png");
			powerUpsImage = Image.createImage("/powerups.png");
			hudPanelImage = Image.createImage("/panel.png");
			panelDigitsImage = Image.createImage("/panel_digits.png");
			panelHealthImage = Image.createImage("/panel_health.png");
			minesImage = Image.createImage("/mines.png");
			turretImage = Image.createImage("/turret.png");
			buildingsImage = Image.createImage("/buildings.png");
			introFadeoutImage = Image.createImage("/intro_fadeout.png");
			healthRedImage = Image.createImage("/health_red.png");
			healthYellowImage = Image.createImage("/health_yell.png");
			if (iconsImage == null)
			{
				iconsImage = Image.createImage("/icons.png");
			}
			// Sprite frame sizes: health bar 6 by 3, digits 8 by 8, icons 19 by 19 and the fade
			// strip 123 by 10.
			healthSprite = new Sprite(panelHealthImage, 6, 3);
			digitSprite = new Sprite(panelDigitsImage, 8, 8);
			new Sprite(minesImage, 20, 20);
			iconSprite = new Sprite(iconsImage, 19, 19);
			fadeSprite = new Sprite(introFadeoutImage, 123, 10);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean loadBulletSound()
	{
		try
		{
			// Class.getResourceAsStream resolves a name without a leading '/' relative to the
			// class's package.
			InputStream is = midlet.getClass().getResourceAsStream("bullet.amr");
			bulletSound = Manager.createPlayer(is, "audio/amr");
			// Prefetched so that the first play starts with less delay; any failure returns false.
			bulletSound.prefetch();
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Lays out the menu background and returns the y at which menu items should start. Example: a
	 * height of 240 and a menuHeight of 100 give 140 - 35 = 105, and with the banner on a screen
	 * taller than 210 the result is 110.
	 */
	public static int drawMenuBackground(Graphics g, int menuHeight, int canvasWidth, int canvasHeightReal, boolean drawWalls, boolean drawBanner, boolean bannerAtTop)
	{
		int yStart = 0;
		int yOffset = canvasHeightReal - menuHeight;
		if (canvasHeightReal >= 170)
		{
			// At heights of 170 or more, the menu is centred by removing half the extra height.
			yOffset -= (canvasHeightReal - 170) / 2;
		}
		yStart = yOffset;
		// Screens 128 pixels tall or less shift down by 3 pixels.
		yStart += (canvasHeightReal > 128) ? 0 : 3;

		if (drawWalls)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvasWidth, yStart);
			// Bricks every 16 pixels along yStart, then a dark red fill from yStart + 102 down to
			// the bottom.
			for (int x = 0; x <= canvasWidth; x += 16)
			{
				g.drawImage(brickImage, x, yStart, 17);
			}

			g.setColor(113, 0, 0);
			g.fillRect(0, yStart + 102, canvasWidth, canvasHeightReal - (yStart + 102));
		}
		if (drawBanner)
		{
			// The banner is centred and placed 60 pixels above yStart (55 on small screens); the
			// corner image uses anchor 40, which is Graphics.BOTTOM | Graphics.RIGHT.
			g.drawImage(bannerImage, canvasWidth / 2, yStart - ((canvasHeightReal > 128) ? 60 : 55), 17);
			g.drawImage(cornerImage, canvasWidth - 3, canvasHeightReal - 3, 40);
			if (canvasHeightReal > 210)
			{
				yStart += 5;
			}
		}
		else if (bannerAtTop)
		{
			// Without the lower banner, a top banner is drawn only on screens taller than 210
			// pixels, and items start below it.
			if (canvasHeightReal > 210)
			{
				g.drawImage(bannerImage, canvasWidth / 2, 5, 17);
				yStart = 5 + bannerImage.getHeight();
			}
			else
			{
				yStart = 5;
			}
		}
		else
		{
			yStart = 5;
		}
		return yStart;
	}
   /**
    * captureMessage, flagOkMsg, flagOurMsg, nextFlagMsg and bomberMessage are the texts that
    * checkPlayerState puts into game.message.
    */
   public static String captureMessage = "\u0412\u044b \u0437\u0430\u0445\u0432\u0430\u0442\u0438\u043b\u0438 \u0444\u043b\u0430\u0433! \u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0439\u0442\u0435\u0441\u044c \u043d\u0430 \u0431\u0430\u0437\u0443!";
   public static String flagOkMsg = "\u041e\u0442\u043b\u0438\u0447\u043d\u043e! \u0418\u0449\u0435\u043c \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u0444\u043b\u0430\u0433\u0438!";
   public static String flagOurMsg = "\u0424\u043b\u0430\u0433 \u043d\u0430\u0448! \u041f\u043e\u043a\u0430\u0436\u0435\u043c \u0444\u0430\u0448\u0438\u0441\u0442\u0430\u043c!";
   public static String nextFlagMsg = "\u0418\u0449\u0435\u043c \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0444\u043b\u0430\u0433!";
   public static String bomberMessage = "\u0416\u0434\u0438\u0442\u0435 \u0431\u043e\u043c\u0431\u0430\u0440\u0434\u0438\u0440\u043e\u0432\u0449\u0438\u043a!";

   // Returns 1 when the mission goal is met, 2 for the pickup goal, -1 on failure, 0 otherwise.
   public static int checkPlayerState() {
      // Flags set by the goal switch and tested afterwards; the checks that need the player's cell
      // run only while the player is alive.
      boolean captureGoal = false;
      boolean reachGoal = false;
      boolean collectGoal = false;
      boolean hasBomber1 = false;
      boolean hasBomber2 = false;
      boolean hasBomber3 = false;
      boolean strikeAtPlayer = false;
      switch(missionGoal) {
      // Goal 1 wins when the player is alive and no enemies remain, either in play or in reserve.
      case 1:
         if(!game.playerUnit.dead && game.enemyKind0Count == 0 && game.enemyReserve == 0) {
            return 1;
         }
         break;
      // Goal 2 wins at the reach target in slot 0; goal 4 also needs the enemies gone, and goal 5
      // needs only enemyReserve6 at 0.
      case 2:
         reachGoal = true;
         break;
      case 3:
         captureGoal = true;
         break;
      case 4:
         if(!game.playerUnit.dead && game.enemyKind0Count == 0 && game.enemyReserve == 0) {
            reachGoal = true;
         }
         break;
      case 5:
         if(enemyReserve6 == 0) {
            reachGoal = true;
         }
         break;
      // Goal 6 is flag collection with no time limit.
      case 6:
         collectGoal = true;
         break;
      case 12:
      case 13:
      case 14:
         // Goals 12 to 14 also need game.allyKind0Count to be at least 1, 2 or 3. Example: goal 13
         // needs 2.
         if(!game.playerUnit.dead && game.enemyKind0Count == 0 && game.enemyReserve == 0 && game.allyKind0Count >= missionGoal - 11) {
            return 1;
         }
         break;
      case 15:
      case 16:
      case 17:
         // Goals 15 to 17 open the reach target once allyKind0Count is at least 1, 2 or 3.
         if(game.allyKind0Count >= missionGoal - 14) {
            reachGoal = true;
         }
         break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         // Goals 20 to 24 end with 2 when the timer is exactly 0 and the player is alive.
         if(timeLeft == 0 && !game.playerUnit.dead) {
            return 2;
         }
         break;
      case 30:
      case 31:
      case 32:
         // Goals 30 to 32 win by clearing the enemies before the timer runs out, and fail at 0.
         if(timeLeft > 0 && !game.playerUnit.dead && game.enemyKind0Count == 0 && game.enemyReserve == 0) {
            return 1;
         }

         if(timeLeft == 0) {
            return -1;
         }
         break;
      case 35:
      case 36:
      case 37:
         // Goals 35 to 37 and 40 to 42 are collection and capture against the clock; they fail
         // once timeLeft is not above 0.
         if(timeLeft > 0) {
            collectGoal = true;
         } else {
            return -1;
         }
         break;
      case 40:
      case 41:
      case 42:
         if(timeLeft > 0) {
            captureGoal = true;
         } else {
            return -1;
         }
         break;
      case 66:
         // Goal 66 returns 1 when the player dies; while the player is alive it keeps refilling
         // the enemies.
         if(game.playerUnit.dead) {
            return 1;
         }

         // With fewer than 15 in reserve, the air strike aims at the player's current pixel
         // position.
         if(game.enemyReserve < 15) {
            strikeAtPlayer = true;
            airStrikeX = game.playerUnit.worldX;
            airStrikeY = game.playerUnit.worldY;
         }

         if(game.enemyReserve == 0) {
            // An empty reserve refills to 30 and sets enemyReserve4 and enemyReserve5 to 20 and
            // 10. Otherwise, below 25, the static enemyLimit rises to 7; game.enemyLimit is not
            // changed.
            game.enemyReserve = 30;
            enemyReserve4 = 20;
            enemyReserve5 = 10;
         } else if(game.enemyReserve < 25) {
            enemyLimit = 7;
         }
      }

      // A dead player, or one whose index is below 0, gives -1 here; goals that already returned
      // never reach this test. Goals not listed above set no flag and end at 0.
      if(!game.playerUnit.dead && game.playerUnit.index >= 0) {
         // A bomber target with both parts at 0 counts as absent.
         if(bomberTarget1Col > 0 || bomberTarget1Row > 0) {
            hasBomber1 = true;
         }

         if(bomberTarget2Col > 0 || bomberTarget2Row > 0) {
            hasBomber2 = true;
         }

         if(bomberTarget3Col > 0 || bomberTarget3Row > 0) {
            hasBomber3 = true;
         }

         if(reachGoal && goalMarkers[0] != null && game.playerUnit.getCol() == goalMarkers[0].getCol() && game.playerUnit.getRow() == goalMarkers[0].getRow()) {
            return 1;
         }

         if(captureGoal) {
            // Stepping on the capture target once marks the player as carrying it, hides the
            // marker and shows captureMessage for 40 ticks.
            if(!game.playerUnit.captured && goalMarkers[3] != null && game.playerUnit.getCol() == goalMarkers[3].getCol() && game.playerUnit.getRow() == goalMarkers[3].getRow()) {
               game.playerUnit.captured = true;
               goalMarkers[3].setVisible(false);
               game.messageTicks = 40;
               game.message = captureMessage;
            }

            // Element 0 of spawnPoints is the base, the friendly spawn that resetLevel put at the
            // front.
            ToggleSprite base = (ToggleSprite)spawnPoints.elementAt(0);
            if(game.playerUnit.captured && base.getCol() == game.playerUnit.getCol() && base.getRow() == game.playerUnit.getRow()) {
               return 1;
            }
         }

         if(collectGoal) {
            boolean collected = false;

            int i;
            // Every visible flag in slots 1 to 8 on the player's cell is hidden.
            for(i = 1; i <= 8; ++i) {
               if(goalMarkers[i] != null && game.playerUnit.getCol() == goalMarkers[i].getCol() && game.playerUnit.getRow() == goalMarkers[i].getRow() && goalMarkers[i].isVisible()) {
                  collected = true;
                  goalMarkers[i].setVisible(false);
               }
            }

            boolean anyLeft = false;

            // A level with no flag markers at all has nothing left, so this goal wins at the first
            // check.
            for(i = 1; i <= 8; ++i) {
               if(goalMarkers[i] != null && goalMarkers[i].isVisible()) {
                  anyLeft = true;
               }
            }

            if(collected && anyLeft) {
               game.messageTicks = 40;
               // randomInRange(0, 3) gives 0 to 2, one of three messages.
               switch(randomInRange(0, 3)) {
               case 0:
                  game.message = flagOkMsg;
                  break;
               case 1:
                  game.message = flagOurMsg;
                  break;
               case 2:
                  game.message = nextFlagMsg;
               }
            }

            if(!anyLeft) {
               return 1;
            }
         }

         // Each bomber trigger fires once: marker 1 sends the strike to target 1, marker 2 to
         // target 2 and marker 4 to target 3. The marker is then hidden, and while airStrikeActive
         // is true no other trigger fires.
         if(hasBomber1 && !game.airStrikeActive && goalMarkers[1] != null && game.playerUnit.getCol() == goalMarkers[1].getCol() && game.playerUnit.getRow() == goalMarkers[1].getRow() && goalMarkers[1].isVisible()) {
            // Cell coordinates times 20 give pixels.
            airStrikeX = bomberTarget1Col * 20;
            airStrikeY = bomberTarget1Row * 20;
            goalMarkers[1].setVisible(false);
            game.messageTicks = 60;
            game.message = bomberMessage;
            game.airStrikeActive = true;
            new MidiPlayer(9, 250L, "");
         }

         if(hasBomber2 && !game.airStrikeActive && goalMarkers[2] != null && game.playerUnit.getCol() == goalMarkers[2].getCol() && game.playerUnit.getRow() == goalMarkers[2].getRow() && goalMarkers[2].isVisible()) {
            airStrikeX = bomberTarget2Col * 20;
            airStrikeY = bomberTarget2Row * 20;
            goalMarkers[2].setVisible(false);
            game.messageTicks = 60;
            game.message = bomberMessage;
            game.airStrikeActive = true;
            new MidiPlayer(9, 250L, "");
         }

         if(hasBomber3 && !game.airStrikeActive && goalMarkers[4] != null && game.playerUnit.getCol() == goalMarkers[4].getCol() && game.playerUnit.getRow() == goalMarkers[4].getRow() && goalMarkers[4].isVisible()) {
            airStrikeX = bomberTarget3Col * 20;
            airStrikeY = bomberTarget3Row * 20;
            goalMarkers[4].setVisible(false);
            game.messageTicks = 60;
            game.message = bomberMessage;
            game.airStrikeActive = true;
            new MidiPlayer(9, 250L, "");
         }

         // The goal-66 strike uses the player position stored above.
         if(strikeAtPlayer && !game.airStrikeActive) {
            game.airStrikeActive = true;
            new MidiPlayer(9, 250L, "20");
         }

         // The player is alive and no goal is met yet.
         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Reads numbers.dat, one record per line with ';' between fields. It fills the per-line tables
    * for every line, fills the title, author, info and limit fields from the line numbered level
    * only, and saves level as record 8 of options.
    */
   public static void loadLevel(int level) {
      String data = readResource("/numbers.dat");
      StringBuffer remaining = new StringBuffer(data);
      currentLevel = level;
      // Saved before parsing, so the option is written even if parsing throws later.
      writeIntRecord("options", 8, currentLevel);
      introText = "";
      // Starts at -1 and is raised before each line, so the first line has index 0.
      int lineIndex = -1;

      int pos;
      int checksum;
      int j;
      while((pos = remaining.toString().indexOf('\n')) != -1) {
         ++lineIndex;
         // Takes the line without the newline and the character just before it, which is the
         // carriage return in a file with CRLF line ends; text after the last newline is never
         // parsed.
         StringBuffer line = new StringBuffer(remaining.toString().substring(0, pos - 1));
         remaining.delete(0, pos + 1);
         if((pos = line.toString().indexOf(59)) != -1) {
            String numberText = line.toString().substring(0, pos);
            line.delete(0, pos + 1);
            // The first field is an integer; a field that is not a number throws
            // NumberFormatException out of loadLevel.
            levelNumbers[lineIndex] = Integer.parseInt(numberText);
            checksum = 0;

            // rotate left by one bit and xor in each character
            for(j = 0; j < line.length(); ++j) {
               pos = line.charAt(j);
               // The same rotate-left-and-XOR as resourceChecksum, kept to 8 bits, over all of the
               // line after the first field.
               checksum = ((checksum << 1 | (checksum & 128) >> 7) & 255 ^ pos & 255) & 255;
            }

            // Stored times 16, so it ranges from 0 to 4080. Example: a checksum of 42 stores 672.
            killTable[lineIndex] = checksum << 4;
            if((pos = line.toString().indexOf(59)) != -1) {
               // The second field is the level name. The name method1 marks the intro line: its
               // name is blanked and its third field becomes introText.
               levelNames[lineIndex] = line.toString().substring(0, pos);
               line.delete(0, pos + 1);
               if(levelNames[lineIndex].compareTo("method1") == 0) {
                  levelNames[lineIndex] = "";
                  if((pos = line.toString().indexOf(59)) != -1) {
                     introText = line.toString().substring(0, pos);
                     line.delete(0, pos + 1);
                  }
               } else if(lineIndex == level && (pos = line.toString().indexOf(59)) != -1) {
                  // Fields of the chosen line, in order: title, author, three info texts, one
                  // skipped field, two more info texts, another skipped field, then maxTanks,
                  // maxShots, maxBombs and maxTime as integers. Parsing stops at the first missing
                  // ';', leaving the later fields unchanged.
                  levelTitle = line.toString().substring(0, pos);
                  line.delete(0, pos + 1);
                  if((pos = line.toString().indexOf(59)) != -1) {
                     levelAuthor = line.toString().substring(0, pos);
                     line.delete(0, pos + 1);
                     if((pos = line.toString().indexOf(59)) != -1) {
                        levelInfo1 = line.toString().substring(0, pos);
                        line.delete(0, pos + 1);
                        if((pos = line.toString().indexOf(59)) != -1) {
                           levelInfo2 = line.toString().substring(0, pos);
                           line.delete(0, pos + 1);
                           if((pos = line.toString().indexOf(59)) != -1) {
                              levelInfo3 = line.toString().substring(0, pos);
                              line.delete(0, pos + 1);
                              if((pos = line.toString().indexOf(59)) != -1) {
                                 line.toString().substring(0, pos);
                                 line.delete(0, pos + 1);
                                 if((pos = line.toString().indexOf(59)) != -1) {
                                    levelInfo4 = line.toString().substring(0, pos);
                                    line.delete(0, pos + 1);
                                    if((pos = line.toString().indexOf(59)) != -1) {
                                       levelInfo5 = line.toString().substring(0, pos);
                                       line.delete(0, pos + 1);
                                       if((pos = line.toString().indexOf(59)) != -1) {
                                          line.toString().substring(0, pos);
                                          line.delete(0, pos + 1);
                                          if((pos = line.toString().indexOf(59)) != -1) {
                                             maxTanks = Integer.parseInt(line.toString().substring(0, pos));
                                             line.delete(0, pos + 1);
                                             if((pos = line.toString().indexOf(59)) != -1) {
                                                maxShots = Integer.parseInt(line.toString().substring(0, pos));
                                                line.delete(0, pos + 1);
                                                if((pos = line.toString().indexOf(59)) != -1) {
                                                   maxBombs = Integer.parseInt(line.toString().substring(0, pos));
                                                   line.delete(0, pos + 1);
                                                   if((pos = line.toString().indexOf(59)) != -1) {
                                                      maxTime = Integer.parseInt(line.toString().substring(0, pos));
                                                      line.delete(0, pos + 1);
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      frameCounter = lineIndex + 1;
      // [X] in introText becomes pendingText, and then [M] in countrySearchText becomes that
      // result.
      String intro = replaceStringToken("[X]", introText, pendingText);
      emptyText = replaceStringToken("[M]", countrySearchText, intro);
   }

   public static void loadParams() {
      String data = readResource("/parnum.dat");
      StringBuffer remaining = new StringBuffer(data);
      int lineIndex = -1;

      int pos;
      int j;
      while((pos = remaining.toString().indexOf('\n')) != -1) {
         ++lineIndex;
         // Same line splitting as loadLevel.
         StringBuffer line = new StringBuffer(remaining.toString().substring(0, pos - 1));
         remaining.delete(0, pos + 1);
         if((pos = line.toString().indexOf(59)) != -1) {
            line.toString().substring(0, pos);
            line.delete(0, pos + 1);

            for(j = 0; j < line.length(); ++j) {
               line.charAt(j);
            }

            if(lineIndex == 0) {
               if((pos = line.toString().indexOf(59)) != -1) {
                  gameVersion = line.toString().substring(0, pos);
                  line.delete(0, pos + 1);
                  if((pos = line.toString().indexOf(59)) != -1) {
                     appName = line.toString().substring(0, pos);
                     line.delete(0, pos + 1);
                     if((pos = line.toString().indexOf(59)) != -1) {
                        siteHost = line.toString().substring(0, pos);
                        line.delete(0, pos + 1);
                        if((pos = line.toString().indexOf(59)) != -1) {
                           wapHost = line.toString().substring(0, pos);
                           line.delete(0, pos + 1);
                           if((pos = line.toString().indexOf(59)) != -1) {
                              line.toString().substring(0, pos);
                              line.delete(0, pos + 1);
                              if((pos = line.toString().indexOf(59)) != -1) {
                                 String flag = line.toString().substring(0, pos);
                                 isConnected = flag.compareTo("") == 0;
                                 line.delete(0, pos + 1);
                              }
                           }
                        }
                     }
                  }
               }
            } else if(lineIndex == 1 && (pos = line.toString().indexOf(59)) != -1) {
               codePrefix = line.toString().substring(0, pos);
               line.delete(0, pos + 1);
               if((pos = line.toString().indexOf(59)) != -1) {
                  buildCode = line.toString().substring(0, pos);
                  line.delete(0, pos + 1);
                  if(buildCode.compareTo("0000") == 0) {
                     emptyString = "";
                  } else {
                     // Example: the prefix sub and the build 1234 give sub1234, while the build
                     // 0000 gives an empty string.
                     emptyString = codePrefix + buildCode;
                  }
               }
            }
         }
      }

      frameCounter = lineIndex + 1;
   }

   /**
    * Replaces only the first occurrence of token with the number; text without the token, or with
    * it at index 0, comes back unchanged. Example: ("[C]", "Traffic: [C]", 5) gives "Traffic: 5".
    */
   public static String replaceIntToken(String token, String text, int value) {
      int pos;
      return (pos = text.indexOf(token)) > 0?text.substring(0, pos) + String.valueOf(value) + text.substring(pos + token.length()):text;
   }

   /**
    * String form of replaceIntToken, with the same first-occurrence and index-0 rules.
    */
   public static String replaceStringToken(String token, String text, String value) {
      int pos;
      return (pos = text.indexOf(token)) > 0?text.substring(0, pos) + value + text.substring(pos + token.length()):text;
   }

   /**
    * Writes size divided by 1024 up to twice, with one digit taken from the remainder divided by
    * 100. Example: 5000 gives 4 with remainder 904, so "4.9 " replaces the token; a size of
    * exactly 1024 is not divided.
    */
   public static String replaceSizeToken(String token, String text, int size) {
      int pos;
      if((pos = text.indexOf(token)) > 0) {
         String unit = "";
         int fraction = 0;
         if(size > 1024) {
            fraction = size % 1024 / 100;
            size /= 1024;
            unit = "";
         }

         if(size > 1024) {
            fraction = size % 1024 / 100;
            size /= 1024;
            unit = "";
         }

         // The unit strings are empty, so the token becomes the number followed by a space.
         String number = fraction == 0?String.valueOf(size):String.valueOf(size) + "." + fraction;
         String formatted = number + " " + unit;
         return text.substring(0, pos) + formatted + text.substring(pos + token.length());
      } else {
         return text;
      }
   }
    // Members that the first commit uses and declares nowhere
    public static int mineCount = 150;
    public static String nagText = "";
    public static boolean directControl = false;
    public static boolean quitting = false;
    public static int textsState = 0;
    public static String locationsLabel = "Регистрация";
    public static String quickStartLabel = "Быстрая игра";
    public static String volumeLabel = "Громкость";
    public static String vibrationLabel = "Вибрация";
    public static String extraOptionLabel = "Пропуск кадров";
    public static String onLabel = "Вкл";
    public static String offLabel = "Выкл";
    public static String saveKeysLabel = "Сохранить";
    public static String saveMissionShortLabel = "Мис";
    public static String saveHealthShortLabel = "Зд";
    public static String saveMaxHealthShortLabel = "Мкс";
    public static String saveMissionLongLabel = "Миссия";
    public static String saveHealthLongLabel = "Здоровье";
    public static String saveMaxHealthLongLabel = "Макс.";
    /**
     * saveGame pads the saves store to six records, ids 1 to 6.
     */
    public static String lastSlotLabel = "Ячейка 6";
}

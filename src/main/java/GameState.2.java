/**
 * Every field is public, static and non-final, so any class can read or reassign it, and the value
 * is shared by the whole program.
 */
public final class GameState {

    /**
     * Starts at 0 with no bounds check here, so any caller can set it to any int, negatives
     * included.
     */
    public static int score = 0;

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

    public static String otherKingdomTitle = "Другое королевство";

    // Нужно чтобы мы узнали, где именно вы находитесь.
    public static String locationInfoText =
            "#f Для того, чтобы мы рассказали вам, как тут у нас всё работает, " +
            "нам нужно знать, где именно вы находитесь: ~";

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

    public static String emptyText = "";

    /**
     * This text uses the tokens [N], [X] and [P]. The next text uses the same ones plus [Y], so
     * keep the tokens matching when you edit any of these purchase texts.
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

    /**
     * Kept separate from the longer texts because it holds no markers or tokens.
     */
    public static String getCoinsLabel = "Получить монеты";
    public static String getStarsLabel = "Получить звёзды";


    public static String returnToBaseText =
            "Для входа в мастерскую необходимо вернуться на базу!";

    public static String aboutCompanyText =
            "#f В данный момент наша компания работает над MMORPG Танчики, " +
            "и над возможностью игры через Buetooth. ~~" +
            "#wЗайдите на наш сайт www.game.example и проверьте, появилась ли " +
            "новая версия Танчиков-онлайн! ~~#s";

    public static String inviteFriendText =
            "#f В этом разделе вы можете отправить своему другу бесплатную ссылку на игру ([WEB]) " +
            "с помощью обычной SMS по тарифу вашего оператора. " +
            "~~Поднимите друзьям настроение! Они будут вам признательны. Нет, правда! ~~#s";
}

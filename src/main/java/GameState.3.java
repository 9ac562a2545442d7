// Static texts of the game: help text, menu labels, status messages and mission captions.
public final class GameState {

	/**
	 * Starts at 0 and is shared by the whole program. Nothing in this class resets it.
	 */
	public static int score = 0;
	
	/**
	 * This text describes only the default key bindings. It is built once by concatenation and is
	 * not rebuilt when keys are reassigned in settings, which is why the text itself says "by
	 * default".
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
		
	public static String promoText = "Igrayu seichas v Tanchiki na mobile. Skachivay " +
			"besplatno otsyuda: [WAP]" ;
		
	// заголовки разделов
	public static String levelsLabel = "Свеженькие уровни:";
	
	// пустая строка
	public static String emptyText2 = "";
	
	// текст, отображаемый во время загрузки
	public static String loadingText = "Идёт загрузка... Relax_:) ~" + "#t" + "Трафик: [C] ~~#r^c";
	
	// сообщения об ошибках
	public static String connectionErrorText = "^j" + "Ошибочка соединения. ";
	public static String gprsErrorText = "_" + "Проверьте, настроен ли GPRS-интернет у вас, или попробуйте подключиться немного позже.";
		
	// пункты меню
	public static String retryMenuItem = "^s" + " Попробуем ещё раз|a|main|0";
	public static String backMenuItem = "^t" + " Назад|a|online_exit|0";
	
	public static String exitOnlineLabel = "Выйти из Online";

	// обменник
	public static String exchangeItemLabel = "Обменный пункт";
	
	// категории
	public static String baseWeaponLabel = "Базовое вооружение";
	public static String alliedTanksLabel = "Танки-союзники";
	public static String extraWeaponLabel = "Доп. вооружение";
	public static String protectionLabel = "Защита";
	public static String repairLabel = "Ремонт";
	public static String otherLabel = "Прочее";
	public static String researchLabel = "Исследования";
	
	/**
	 * These three messages share the same ":_#r#*" ending. Keep it identical across them when
	 * changing the wording.
	 */
	public static String notDamagedMessage = "Объект не повреждён. Отмена:_#r" + "#*";
	public static String notRepairableMessage = "Вражеский объект не подлежит ремонту. Отмена:_#r" + "#*";
	public static String repairNotFoundMessage = "Объект для ремонта не найден. Отмена:_#r" + "#*";
	
	public static String priceLabel = "Цена:";
	/**
	 * This variant tells the player to press the right soft key, while the next line omits that
	 * instruction.
	 */
	public static String missionDoneSoftKeyMessage = "Миссия выполнена! ~Жмите правую софт-кнопку.";
	public static String missionDoneMessage = "Миссия выполнена! ~Вы молодец :)";
	public static String missionLabel = "Миссия";
}

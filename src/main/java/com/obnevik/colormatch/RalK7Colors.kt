/*
 * Builds a fixed, in-memory catalogue of RAL K7 reference colors as ColorCard values, each from a
 * four-digit code, a Chinese name, an English name and a hex string. The private ral helper turns
 * each row into a card, converting the hex to Lab through ColorMath.hexToLab and applying the
 * shared id, number, source and collection formats. The list is built once, when the object is
 * first accessed. The init block then checks the list's size and that its color numbers are
 * unique, so a bad edit to the table fails on that first access rather than later. Callers only
 * read colors, and nothing here changes the list after it is built.
 */
package com.obnevik.colormatch

/**
 * As a Kotlin object it is initialized lazily, once per class loader, on the first access to a
 * non-const member. Initializers and init blocks run in declaration order, so colors is built
 * before the checks run. If either check throws, the JVM reports ExceptionInInitializerError on
 * that access and NoClassDefFoundError on later ones, and the object cannot be used at all.
 */
object RalK7Colors {
    /**
     * As a const val it is inlined where it is used, so reading it from elsewhere does not
     * initialize the object. It must equal the number of ral rows, which is 216 today (codes 1000
     * through 9023). Adding or removing a row without updating this value makes the first check
     * fail.
     */
    const val EXPECTED_COLOR_COUNT = 216

    /**
     * Rows are listed by ascending code, grouped by the code's first digit, and listOf keeps that
     * order. Each row passes code, Chinese name, English name and hex in that order, and no check
     * would catch the two names being swapped. Hex values need not be unique: 7035 and 9002 both
     * use #D7D7D7, so those two cards hold the same Lab.
     */
    val colors: List<ColorCard> = listOf(
        ral("1000", "绿米色", "Green beige", "#CDBA88"),
        ral("1001", "米色", "Beige", "#D0B084"),
        ral("1002", "沙黄色", "Sand yellow", "#D2AA6D"),
        ral("1003", "信号黄", "Signal yellow", "#F9A800"),
        ral("1004", "金黄色", "Golden yellow", "#E49E00"),
        ral("1005", "蜜黄色", "Honey yellow", "#CB8E00"),
        ral("1006", "玉米黄", "Maize yellow", "#E29000"),
        ral("1007", "水仙黄", "Daffodil yellow", "#E88C00"),
        ral("1011", "棕米色", "Brown beige", "#AF804F"),
        ral("1012", "柠檬黄", "Lemon yellow", "#DDAF28"),
        ral("1013", "珍珠白", "Oyster white", "#E3D9C6"),
        ral("1014", "象牙色", "Ivory", "#DDCA9D"),
        ral("1015", "浅象牙色", "Light ivory", "#E6D2B5"),
        ral("1016", "硫磺黄", "Sulfur yellow", "#F1DD38"),
        ral("1017", "藏红花黄", "Saffron yellow", "#F6A950"),
        ral("1018", "锌黄色", "Zinc yellow", "#FACA30"),
        ral("1019", "灰米色", "Grey beige", "#A48F7A"),
        ral("1020", "橄榄黄", "Olive yellow", "#A08F65"),
        ral("1021", "油菜黄", "Rape yellow", "#F6B600"),
        ral("1023", "交通黄", "Traffic yellow", "#F7B500"),
        ral("1024", "赭黄色", "Ochre yellow", "#BA8F4C"),
        ral("1026", "荧光黄", "Luminous yellow", "#FFFF00"),
        ral("1027", "咖喱黄", "Curry", "#A77F0E"),
        ral("1028", "甜瓜黄", "Melon yellow", "#FF9B00"),
        ral("1032", "金雀花黄", "Broom yellow", "#E2A300"),
        ral("1033", "大丽花黄", "Dahlia yellow", "#F99A1C"),
        ral("1034", "粉黄色", "Pastel yellow", "#EB9C52"),
        ral("1035", "珠光米色", "Pearl beige", "#908370"),
        ral("1036", "珠光金", "Pearl gold", "#80643F"),
        ral("1037", "阳光黄", "Sun yellow", "#F09200"),
        ral("2000", "黄橙色", "Yellow orange", "#DA6E00"),
        ral("2001", "红橙色", "Red orange", "#BA481C"),
        ral("2002", "朱红色", "Vermilion", "#BF3922"),
        ral("2003", "淡橙色", "Pastel orange", "#F67828"),
        ral("2004", "纯橙色", "Pure orange", "#E25303"),
        ral("2005", "荧光橙", "Luminous orange", "#FF2300"),
        ral("2007", "荧光亮橙", "Luminous bright orange", "#FFA421"),
        ral("2008", "亮红橙色", "Bright red orange", "#ED6B21"),
        ral("2009", "交通橙", "Traffic orange", "#DE5307"),
        ral("2010", "信号橙", "Signal orange", "#D05D29"),
        ral("2011", "深橙色", "Deep orange", "#E26E0F"),
        ral("2012", "鲑鱼橙", "Salmon orange", "#D5654D"),
        ral("2013", "珠光橙", "Pearl orange", "#954527"),
        ral("2017", "劳尔橙", "RAL orange", "#FA4402"),
        ral("3000", "火焰红", "Flame red", "#A72920"),
        ral("3001", "信号红", "Signal red", "#9B2423"),
        ral("3002", "胭脂红", "Carmine red", "#9B2321"),
        ral("3003", "宝石红", "Ruby red", "#861A22"),
        ral("3004", "紫红色", "Purple red", "#6B1C23"),
        ral("3005", "葡萄酒红", "Wine red", "#59191F"),
        ral("3007", "黑红色", "Black red", "#3E2022"),
        ral("3009", "氧化红", "Oxide red", "#6D342D"),
        ral("3011", "棕红色", "Brown red", "#792423"),
        ral("3012", "米红色", "Beige red", "#C6846D"),
        ral("3013", "番茄红", "Tomato red", "#972E25"),
        ral("3014", "古粉红", "Antique pink", "#CA7175"),
        ral("3015", "浅粉红", "Light pink", "#D8A0A6"),
        ral("3016", "珊瑚红", "Coral red", "#A94438"),
        ral("3017", "玫瑰红", "Rose", "#CA3F51"),
        ral("3018", "草莓红", "Strawberry red", "#BF404C"),
        ral("3020", "交通红", "Traffic red", "#CC0605"),
        ral("3022", "鲑鱼粉红", "Salmon pink", "#D36B56"),
        ral("3024", "荧光红", "Luminous red", "#F70000"),
        ral("3026", "荧光亮红", "Luminous bright red", "#FF0000"),
        ral("3027", "覆盆子红", "Raspberry red", "#A92332"),
        ral("3028", "纯红", "Pure red", "#E72512"),
        ral("3031", "东方红", "Orient red", "#A63437"),
        ral("3032", "珠光宝石红", "Pearl ruby red", "#711521"),
        ral("3033", "珠光粉红", "Pearl pink", "#B24C43"),
        ral("4001", "红紫色", "Red lilac", "#816183"),
        ral("4002", "红紫罗兰", "Red violet", "#8D3C4B"),
        ral("4003", "石南紫", "Heather violet", "#C4618C"),
        ral("4004", "酒红紫", "Claret violet", "#651E38"),
        ral("4005", "蓝紫色", "Blue lilac", "#76689A"),
        ral("4006", "交通紫", "Traffic purple", "#903373"),
        ral("4007", "紫罗兰", "Purple violet", "#47243C"),
        ral("4008", "信号紫", "Signal violet", "#844C82"),
        ral("4009", "淡紫色", "Pastel violet", "#9D8692"),
        ral("4010", "亮紫红", "Telemagenta", "#BB4077"),
        ral("4011", "珠光紫罗兰", "Pearl violet", "#8773A1"),
        ral("4012", "珠光黑莓紫", "Pearl blackberry", "#6B6880"),
        ral("5000", "紫蓝色", "Violet blue", "#314F6F"),
        ral("5001", "绿蓝色", "Green blue", "#0E4C64"),
        ral("5002", "群青蓝", "Ultramarine blue", "#00387B"),
        ral("5003", "宝石蓝", "Sapphire blue", "#1F3855"),
        ral("5004", "黑蓝色", "Black blue", "#191E28"),
        ral("5005", "信号蓝", "Signal blue", "#005387"),
        ral("5007", "亮蓝色", "Brilliant blue", "#376B8C"),
        ral("5008", "灰蓝色", "Grey blue", "#2B3A44"),
        ral("5009", "蔚蓝色", "Azure blue", "#225F78"),
        ral("5010", "龙胆蓝", "Gentian blue", "#004F7C"),
        ral("5011", "钢蓝色", "Steel blue", "#1A2B3C"),
        ral("5012", "浅蓝色", "Light blue", "#0089B6"),
        ral("5013", "钴蓝色", "Cobalt blue", "#193153"),
        ral("5014", "鸽蓝色", "Pigeon blue", "#637D96"),
        ral("5015", "天蓝色", "Sky blue", "#007CB0"),
        ral("5017", "交通蓝", "Traffic blue", "#005B8C"),
        ral("5018", "绿松石蓝", "Turquoise blue", "#058B8C"),
        ral("5019", "卡普里蓝", "Capri blue", "#005E83"),
        ral("5020", "海洋蓝", "Ocean blue", "#00414B"),
        ral("5021", "水蓝色", "Water blue", "#007577"),
        ral("5022", "夜蓝色", "Night blue", "#222D5A"),
        ral("5023", "远蓝色", "Distant blue", "#42698C"),
        ral("5024", "淡蓝色", "Pastel blue", "#6093AC"),
        ral("5025", "珠光龙胆蓝", "Pearl gentian blue", "#296478"),
        ral("5026", "珠光夜蓝", "Pearl night blue", "#102C54"),
        ral("6000", "铜绿", "Patina green", "#3C7460"),
        ral("6001", "祖母绿", "Emerald green", "#366735"),
        ral("6002", "叶绿色", "Leaf green", "#325928"),
        ral("6003", "橄榄绿", "Olive green", "#50533C"),
        ral("6004", "蓝绿色", "Blue green", "#024442"),
        ral("6005", "苔藓绿", "Moss green", "#114232"),
        ral("6006", "灰橄榄", "Grey olive", "#3C392E"),
        ral("6007", "瓶绿色", "Bottle green", "#2C3222"),
        ral("6008", "棕绿色", "Brown green", "#37342A"),
        ral("6009", "冷杉绿", "Fir green", "#27352A"),
        ral("6010", "草绿色", "Grass green", "#4D6F39"),
        ral("6011", "淡橄榄绿", "Reseda green", "#6C7C59"),
        ral("6012", "黑绿色", "Black green", "#303D3A"),
        ral("6013", "芦苇绿", "Reed green", "#7D765A"),
        ral("6014", "黄橄榄", "Yellow olive", "#474135"),
        ral("6015", "黑橄榄", "Black olive", "#3D3D36"),
        ral("6016", "绿松石绿", "Turquoise green", "#00694C"),
        ral("6017", "五月绿", "May green", "#587F40"),
        ral("6018", "黄绿色", "Yellow green", "#60993B"),
        ral("6019", "粉绿色", "Pastel green", "#B9CEAC"),
        ral("6020", "铬绿色", "Chrome green", "#37422F"),
        ral("6021", "浅绿色", "Pale green", "#8A9977"),
        ral("6022", "橄榄褐", "Olive drab", "#3A3327"),
        ral("6024", "交通绿", "Traffic green", "#008351"),
        ral("6025", "蕨绿色", "Fern green", "#5E6E3B"),
        ral("6026", "蛋白石绿", "Opal green", "#005F4E"),
        ral("6027", "浅绿松石", "Light green", "#7EBAB5"),
        ral("6028", "松绿色", "Pine green", "#315442"),
        ral("6029", "薄荷绿", "Mint green", "#006F3D"),
        ral("6032", "信号绿", "Signal green", "#237F52"),
        ral("6033", "薄荷绿松石", "Mint turquoise", "#45877F"),
        ral("6034", "粉绿松石", "Pastel turquoise", "#7AADAC"),
        ral("6035", "珠光绿", "Pearl green", "#1B542C"),
        ral("6036", "珠光蛋白石绿", "Pearl opal green", "#005D4C"),
        ral("6037", "纯绿", "Pure green", "#25E712"),
        ral("6038", "荧光绿", "Luminous green", "#00F700"),
        ral("6039", "纤维绿", "Fibrous green", "#B3C43E"),
        ral("7000", "松鼠灰", "Squirrel grey", "#78858B"),
        ral("7001", "银灰色", "Silver grey", "#8A9597"),
        ral("7002", "橄榄灰", "Olive grey", "#7E7B52"),
        ral("7003", "苔藓灰", "Moss grey", "#6C7059"),
        ral("7004", "信号灰", "Signal grey", "#969992"),
        ral("7005", "鼠灰色", "Mouse grey", "#646B63"),
        ral("7006", "米灰色", "Beige grey", "#6D6552"),
        ral("7008", "卡其灰", "Khaki grey", "#6A5F31"),
        ral("7009", "绿灰色", "Green grey", "#4D5645"),
        ral("7010", "篷布灰", "Tarpaulin grey", "#4C514A"),
        ral("7011", "铁灰色", "Iron grey", "#434B4D"),
        ral("7012", "玄武岩灰", "Basalt grey", "#4E5754"),
        ral("7013", "棕灰色", "Brown grey", "#464531"),
        ral("7015", "板岩灰", "Slate grey", "#434750"),
        ral("7016", "无烟煤灰", "Anthracite grey", "#293133"),
        ral("7021", "黑灰色", "Black grey", "#23282B"),
        ral("7022", "暗灰色", "Umbra grey", "#4B4B40"),
        ral("7023", "混凝土灰", "Concrete grey", "#7D8471"),
        ral("7024", "石墨灰", "Graphite grey", "#474A50"),
        ral("7026", "花岗岩灰", "Granite grey", "#2F353B"),
        ral("7030", "石灰色", "Stone grey", "#8B8C7A"),
        ral("7031", "蓝灰色", "Blue grey", "#5D6970"),
        ral("7032", "卵石灰", "Pebble grey", "#B8B799"),
        ral("7033", "水泥灰", "Cement grey", "#818979"),
        ral("7034", "黄灰色", "Yellow grey", "#8F8B66"),
        ral("7035", "浅灰色", "Light grey", "#D7D7D7"),
        ral("7036", "铂灰色", "Platinum grey", "#7F7679"),
        ral("7037", "尘灰色", "Dusty grey", "#7D7F7D"),
        ral("7038", "玛瑙灰", "Agate grey", "#B5B8B1"),
        ral("7039", "石英灰", "Quartz grey", "#6C6960"),
        ral("7040", "窗灰色", "Window grey", "#9DA3A6"),
        ral("7042", "交通灰 A", "Traffic grey A", "#8F9695"),
        ral("7043", "交通灰 B", "Traffic grey B", "#4E5452"),
        ral("7044", "丝绸灰", "Silk grey", "#BDBDB2"),
        ral("7045", "电视灰 1", "Telegrey 1", "#91969A"),
        ral("7046", "电视灰 2", "Telegrey 2", "#82898E"),
        ral("7047", "电视灰 4", "Telegrey 4", "#CDD0CF"),
        ral("7048", "珠光鼠灰", "Pearl mouse grey", "#888175"),
        ral("8000", "绿褐色", "Green brown", "#887142"),
        ral("8001", "赭褐色", "Ochre brown", "#9C6B30"),
        ral("8002", "信号褐", "Signal brown", "#7B5141"),
        ral("8003", "黏土褐", "Clay brown", "#80542F"),
        ral("8004", "铜褐色", "Copper brown", "#8F4E35"),
        ral("8007", "鹿褐色", "Fawn brown", "#6F4A2F"),
        ral("8008", "橄榄褐", "Olive brown", "#6F4F28"),
        ral("8011", "坚果褐", "Nut brown", "#5A3A29"),
        ral("8012", "红褐色", "Red brown", "#673831"),
        ral("8014", "乌贼褐", "Sepia brown", "#49392D"),
        ral("8015", "栗褐色", "Chestnut brown", "#633A34"),
        ral("8016", "桃花心木褐", "Mahogany brown", "#4C2F26"),
        ral("8017", "巧克力褐", "Chocolate brown", "#44322D"),
        ral("8019", "灰褐色", "Grey brown", "#3F3A3A"),
        ral("8022", "黑褐色", "Black brown", "#211F20"),
        ral("8023", "橙褐色", "Orange brown", "#A65E2F"),
        ral("8024", "米褐色", "Beige brown", "#79553C"),
        ral("8025", "浅褐色", "Pale brown", "#755C48"),
        ral("8028", "土褐色", "Terra brown", "#4E3B2B"),
        ral("8029", "珍珠铜", "Pearl copper", "#763C28"),
        ral("9001", "奶油白", "Cream", "#FDF4E3"),
        ral("9002", "灰白色", "Grey white", "#D7D7D7"),
        ral("9003", "信号白", "Signal white", "#F4F4F4"),
        ral("9004", "信号黑", "Signal black", "#282828"),
        ral("9005", "墨黑", "Jet black", "#0A0A0A"),
        ral("9006", "白铝灰", "White aluminium", "#A5A5A5"),
        ral("9007", "灰铝色", "Grey aluminium", "#8F8F8C"),
        ral("9010", "纯白", "Pure white", "#FFFFF4"),
        ral("9011", "石墨黑", "Graphite black", "#1C1C1C"),
        ral("9012", "洁净室白", "Clean room white", "#FFFDE6"),
        ral("9016", "交通白", "Traffic white", "#F6F6F6"),
        ral("9017", "交通黑", "Traffic black", "#1E1E1E"),
        ral("9018", "纸莎草白", "Papyrus white", "#D7D8D2"),
        ral("9022", "珍珠浅灰", "Pearl light grey", "#9C9C9C"),
        ral("9023", "珍珠深灰", "Pearl dark grey", "#828282")
    )

    /**
     * This block sees a fully built colors list because it comes after that property in
     * declaration order.
     */
    init {
        // check throws IllegalStateException, and the message is built only when the check fails.
        // For example, dropping one row gives "found 215".
        check(colors.size == EXPECTED_COLOR_COUNT) {
            "RAL K7 should contain $EXPECTED_COLOR_COUNT colors, found ${colors.size}."
        }
        // distinct keeps one copy of each colorNo, so any repeated code lowers the count. For
        // example, adding a second "1000" row while removing another row leaves 216 entries but
        // only 215 distinct numbers, and this check fails. An extra duplicate row with no removal
        // gives 217 entries and fails the size check first. Since colorNo is "RAL" plus the code,
        // this check amounts to requiring unique codes. Names and hex values are not compared.
        check(colors.map { it.colorNo }.distinct().size == EXPECTED_COLOR_COUNT) {
            "RAL K7 contains duplicate color numbers."
        }
    }

    /**
     * Builds one card per row. For code "1000" the id is "ral-k7-1000" and colorNo is "RAL1000",
     * so both stay unique whenever codes are unique. The code is used verbatim, so any stray
     * spaces or extra characters would carry into both the id and the number. chineseName fills
     * name, while englishName is stored in its own field. Because this runs inside the colors
     * initializer, any exception thrown by ColorMath.hexToLab for a malformed hex surfaces as a
     * failure of the object's initialization.
     */
    private fun ral(
        code: String,
        chineseName: String,
        englishName: String,
        hex: String
    ): ColorCard {
        // lab is computed here for every entry while the object initializes, so the first access
        // runs ColorMath.hexToLab once for each of the 216 colors. The original hex string is kept
        // in hexColor, so the exact input value stays available next to the derived Lab. Every
        // card gets the same source, collection and note. That note says the values
        // are public approximations meant only for looking up color numbers, and that production
        // work should use measurements of the physical sample.
        return ColorCard(
            id = "ral-k7-$code",
            colorNo = "RAL$code",
            name = chineseName,
            source = "劳尔 RAL K7",
            lab = ColorMath.hexToLab(hex),
            note = "公开近似色值，仅供色号查询参考；生产使用请以实物测量为准。",
            collection = "RAL K7",
            hexColor = hex,
            englishName = englishName,
            isReferenceData = true
        )
    }
}

/*
 * Holds the game's fixed tables: the font and character width, name and image paths, screen
 * coordinates, warrior id lists, city rows and card deals. Every field is implicitly public static
 * final and is set once, when the interface is first initialized. Fields are initialized in
 * textual order, so the font must be assigned before charWidth is computed from it. The deck
 * arrays pair with the reserve arrays that list the ids each deal leaves out.
 */
import javax.microedition.lcdui.Font;

/**
 * 游戏的静态数据：字体、角色名、资源路径、界面坐标和各类牌序表。
 */
interface GameData {
    static Font font = createFont();
    /**
     * The width is measured once, so it stays at the value for the font chosen at initialization.
     */
    static int charWidth = computeCharWidth();

    // 角色名与对应的立绘路径
    static String[] lordNames = {
        "刘备", "曹操", "孙权"
    };
    /**
     * Indexed in step with lordNames; ladyImagePaths and the lordScriptPaths rows follow the same
     * order.
     */
    static String[] lordImagePaths = {
        "/liubei", "/caocao", "/sunquan"
    };
    static String[] ladyImagePaths = {
        "/sunshangxiang", "/diaochan", "/huangyueying"
    };
    /**
     * Each row is an ordering of 0, 1 and 2 that starts with its own index: row 1 gives 1, 0, 2.
     */
    static byte[][] turnOrder = {
        {0, 1, 2},
        {1, 0, 2},
        {2, 0, 1}
    };
    
    /**
     * All three rows share 105, 130 and 170 and differ only in the last value: 105, 135 and 75.
     */
    static int[][] mapSummaryPos = {
        {105, 130, 170, 105},
        {105, 130, 170, 135},
        {105, 130, 170, 75}
    };
    
    // 四季背景图路径
    static String[] seasonPaths = {
        "/Spring", "/summer", "/autumn", "/winter"
    };
    
    /**
     * Each value is the first warrior of the matching lordWarriors row, and defaultWarriors rows
     * begin at the same values.
     */
    static byte[] warriorIdBase = {0, 5, 11};
    
    /**
     * Rows 0 to 2 line up with lordNames, and the fourth row holds 15 to 21. Taken together, the
     * rows run through 0 to 21 without gaps, one id for each of the 22 characterPaths entries.
     */
    static byte[][] lordWarriors = {
        {0, 1, 2, 3, 4},
        {5, 6, 7, 8, 9, 10},
        {11, 12, 13, 14},
        {15, 16, 17, 18, 19, 20, 21}
    };

    // 武将形象资源路径
    static String[] characterPaths = {
        "/zhaoyun", "/guanyu", "/zhangfei", "/zhugeliangXX", "/huangyueying", "/zhenji", "/guojia",
        "/dianwei", "/xuchu", "/zhangliao", "/xuhuang", "/luxun", "/zhouyu", "/sunshangxiang", "/ganling",
        "/pangtong", "/huangzhong", "/simayi", "/zhangjiao", "/huatuo", "/diaochan", "/lvmeng"
    };

    static short[][] spritePositions = {
        {23, 217}, {74, 74}, {-15, -15}, {-5, -5}, {46, 200}, {222, 214}
    };
    
    static short[][] landlordBadgePos = {{54, 305}, {20, 50}, {215, 50}};
    
    // 每位主公的胜利、失败、打牌、开场资源文件
    static String[][] lordScriptPaths = {
        {"/liubei_Win.bin", "/liubei_lose.bin", "/liubei_dapai.bin", "/liubei_kaichang.bin"},
        {"/caocao_Win.bin", "/caocao_lose.bin", "/caocao_dapai.bin", "/caocao_kaichang.bin"},
        {"/sunquan_Win.bin", "/sunquan_lose.bin", "/sunquan_dapai.bin", "/sunquan_kaichang.bin"}
    };
    
    static int[][] lordCursorPos = {
        {126, 192}, {67, 214}, {196, 226}
    };
    
    /**
     * Within a row the x values are always 150, 105 and 100. The y values run first, same, then 40
     * more: row 1 gives 240, 240, 280.
     */
    static int[][] slotRects = {
        {150, 195, 105, 195, 100, 235},
        {150, 240, 105, 240, 100, 280},
        {150, 150, 105, 150, 100, 190}
    };
    static int[] deckOneReserve = {44, 46, 53};

    /**
     * Every id from 0 to 53 appears once. Row 0 holds 20 and the other rows 17 each, and row 0
     * ends with the three ids in deckOneReserve.
     */
    static int[][] deckOne = {
        {1, 0, 2, 9, 13, 17, 16, 21, 25, 24, 33, 32, 35, 36, 38, 41, 45, 44, 46, 53},
        {5, 4, 11, 12, 14, 15, 22, 23, 28, 30, 37, 39, 40, 42, 43, 51, 52},
        {3, 6, 7, 8, 10, 19, 18, 20, 26, 27, 29, 31, 34, 47, 49, 48, 50}
    };
    static int[][] cityTable = createCityTable();
    /**
     * Row k holds 6k to 6k+5, with the even ids first and then the odd ones. Row 1, for example,
     * is 6, 8, 10, 7, 9, 11.
     */
    static int[][] lordLineIds = {
        {0, 2, 4, 1, 3, 5}, {6, 8, 10, 7, 9, 11}, {12, 14, 16, 13, 15, 17},
        {18, 20, 22, 19, 21, 23}, {24, 26, 28, 25, 27, 29}, {30, 32, 34, 31, 33, 35},
        {36, 38, 40, 37, 39, 41}, {42, 44, 46, 43, 45, 47}
    };
    
    /**
     * Each row is the first two ids of the matching lordWarriors row. Row 2, for example, is 11
     * and 12.
     */
    static int[][] defaultWarriors = {
        {0, 1}, {5, 6}, {11, 12}
    };
    
    /**
     * Each row holds 17 ids. Together they cover 0 to 53 except 12, 16 and 42, which are exactly
     * the values in deckTwoReserve.
     */
    static int[][] deckTwo = {
        {9, 8, 11, 23, 20, 29, 30, 35, 32, 36, 38, 43, 41, 48, 49, 52, 53},
        {17, 4, 7, 6, 10, 14, 15, 19, 22, 25, 26, 34, 45, 46, 47, 51, 50},
        {2, 1, 0, 3, 5, 13, 18, 21, 24, 27, 28, 31, 33, 37, 39, 40, 44}
    };
    static int[] deckTwoReserve = {12, 16, 42};
    
    /**
     * Same shape as deckTwo: the three ids left out here are exactly those in deckThreeReserve.
     */
    static int[][] deckThree = {
        {45, 46, 47, 44, 1, 0, 3, 2, 48, 49, 35, 32, 14, 15, 5, 52, 53},
        {51, 50, 37, 39, 38, 33, 28, 29, 27, 24, 26, 16, 21, 20, 10, 9, 4},
        {40, 43, 42, 36, 34, 31, 30, 19, 18, 17, 23, 22, 8, 11, 7, 12, 13}
    };
    static int[] deckThreeReserve = {6, 41, 25};
    
    /**
     * Same shape again: the three ids left out here (0, 1, 3) are exactly those in
     * deckFourReserve.
     */
    static int[][] deckFour = {
        {48, 49, 51, 50, 17, 15, 9, 2, 7, 44, 42, 36, 34, 31, 26, 52, 53},
        {29, 43, 40, 41, 39, 37, 35, 24, 25, 22, 19, 18, 16, 13, 11, 10, 5},
        {45, 47, 46, 38, 32, 33, 28, 30, 27, 23, 20, 21, 12, 14, 8, 6, 4}
    };
    
    /**
     * In deckTwo, deckThree and deckFour, row 0 ends with 52 and 53.
     */
    static int[] deckFourReserve = {
        3, 0, 1
    };

    // 牌型（CardGroup.type 的取值，也是 PlayerSeat.cardGroups 的下标；INVALID 表示无效牌型）
    static byte JOKER_PAIR = 0, FOUR_OF_KIND = 1, SINGLE = 2, PAIR = 3, TRIPLE = 4,
        STRAIGHT = 5, PAIR_STRAIGHT = 6, TRIPLE_STRAIGHT = 7, INVALID = -1;

    static Font createFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    // 一个汉字的宽度加 2 像素
    static int computeCharWidth() {
        // This reads font, so it depends on font being declared above charWidth. If the order were
        // swapped, font would still be null here when charWidth is initialized.
        int width = font.stringWidth("宽");
        return width + 2;
    }
    
    static int[][] createCityTable() {
        // The table has 33 rows of six values, grouped by the first value: 13 rows of 1, 11 rows
        // of 0, then 9 rows of 2. The second value runs 37 to 69 in order. The third value is one
        // of 0, 20, 30 or 40. The last row of each group has 0 in the third value and ends with
        // 22, 30, -1.
        return new int[][] {
                {1, 37, 20, 13, 16, 13}, {1, 38, 30, 11, 11, -1}, {1, 39, 20, 6, 15, -1},
                {1, 40, 30, 33, 20, -1}, {1, 41, 40, 31, 5, -1}, {1, 42, 30, 27, 1, -1},
                {1, 43, 30, 32, 25, -1}, {1, 44, 20, 30, 26, -1}, {1, 45, 40, 24, 0, 14},
                {1, 46, 20, 28, 21, -1}, {1, 47, 30, 29, 6, -1}, {1, 48, 40, 22, 10, -1},
                {1, 49, 0, 22, 30, -1}, {0, 50, 20, 7, 13, 7}, {0, 51, 30, 4, 3, -1},
                {0, 52, 30, 5, 27, 8}, {0, 53, 20, 12, 8, -1}, {0, 54, 40, 19, 7, 9},
                {0, 55, 20, 8, 17, -1}, {0, 56, 30, 21, 12, 10}, {0, 57, 30, 9, 22, -1},
                {0, 58, 40, 10, 2, -1}, {0, 59, 30, 20, 19, -1}, {0, 60, 0, 22, 30, -1},
                {2, 61, 20, 26, 9, 2}, {2, 62, 30, 14, 4, -1}, {2, 63, 20, 23, 28, -1},
                {2, 64, 30, 18, 14, 3}, {2, 65, 40, 25, 23, -1}, {2, 66, 20, 17, 29, -1},
                {2, 67, 20, 15, 18, 4}, {2, 68, 20, 16, 24, -1}, {2, 69, 0, 22, 30, -1}
        };
    }
}

/*
 * Static helpers for a card game: a shared random source, one replaceable data stream that
 * readShort, readByte and skipBytes read from, animator loading by resource name, card search and
 * sort, hand classification, and a check of a play against BattleScene.tablePlay. The extract and
 * merge methods break a CardGroup into singles, pairs, triples, fours and straights. They append
 * each group they find to GameCanvas.playerWarlords[playerIndex].cardGroups[type], then combine
 * entries of those lists into pair straights and triple straights. Groups carry sorted, typed and
 * keyed flags, and most entry points first compute whatever is missing. extractGroups also uses
 * each hand card's used flag as scratch state.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

/**
 *
 * 功能：游戏工具类，包括产生随机数、检查牌类型、整理牌等方法
 **/
public final class GameUtil
implements GameData{
    /**
     * Seeded from the current time; nextNonNegativeInt and nextBoolean both draw from this one
     * shared instance.
     */
    public static Random random  = new Random(System.currentTimeMillis());
    /**
     * 垃圾回收
     */
    public static void collectGarbage(){
        System.gc();
    }
    /**
     * The single stream that readShort, readByte and skipBytes use; setInputStream must run first,
     * since calling them while this is null throws NullPointerException.
     */
    static DataInputStream input;
    static void setInputStream(DataInputStream input) throws Exception
    {
        // The previous stream is closed before it is replaced, so at most one stream is held here;
        // passing null closes the current one and leaves the readers without a stream.
        if(GameUtil.input!=null)
        {
            GameUtil.input.close();
        }
        GameUtil.input = input;
        GameUtil.collectGarbage();
    }
    public static short readShort()
    throws Exception
    {
        return input.readShort();
    }
    public static byte readByte()
    throws Exception
    {
        return input.readByte();
    }
    public static void skipBytes(int skip)
    throws Exception
    {
        input.skip(skip);
    }

    /**
     *
     * @param filename String
     * @param animation Animator
     * @param fontSet FontSet
     * @return Animator
     */
    public static Animator loadAnimator(String filename , Animator animation , FontSet fontSet){

        // The trimmed name drives every lookup below.
        String name = filename;

        // Everything from the first '2' onward is dropped, so '/juanzhou12' becomes '/juanzhou1',
        // while '/juanzhou1' has no '2' and is kept whole.
        if ( filename.indexOf("2") != -1 ){
            name = filename.substring( 0 , filename.indexOf("2") );
        }

        // The fontSet argument is overwritten before any use, so its passed value has no effect,
        // and the caller's variable still refers to what it passed.
        fontSet = new FontSet();
        fontSet.load( name );
        // Slot 0 gets the per-name number from getSpecialId, which falls back to 17 for names it
        // does not list.
        fontSet.setIndex( 0 , getSpecialId( name ) );


        // A null animation gets a new Animator; an existing one is reused in place, with
        // dataIndex, looping and sheet reset for the new resource. indexOfResource gives -1 for an
        // unknown name, and that -1 is stored as is.
        if ( animation == null ){
            animation = new Animator( -1 , indexOfResource(name) , -1 , fontSet , false);

        }else{
            animation.dataIndex = indexOfResource(name);
            animation.looping = false;
            animation.setSheet( fontSet );
        }

        return animation;
    }

    /**
     *
     * @param filename String
     * @return int
     */
    private static int getSpecialId(String filename) {
        // Exact, case-sensitive match on the trimmed name including its leading slash; five names
        // have fixed numbers and every other name, listed in the resource table or not, yields 17.
        if("/baozhatexiao".equals(filename)) return 7;
        if("/jiaoxue".equals(filename)) return 4;
        if("/fengmian".equals(filename)) return 30;
        if("/wujiangxuanze".equals(filename)) return 8;
        if("/pukeziyuan".equals(filename)) return 20;
        return 17;
    }

    /**
     *
     * @param filename String
     * @return int
     */
    static int indexOfResource(String filename){
        // A name's position in this table is its resource index, so '/caocao' gives 0 and '/kuang'
        // gives 5; inserting or reordering entries shifts the index of every later name. The array
        // is rebuilt on every call.
        String[] str = new String[]{
                "/caocao",
                "/pukeziyuan",
                "/liubei",
                "/dituxiangsu",
                "/sunquan",
                "/kuang",
                "/shuzi",
                "/shenglitongji",
                "/font",
                "/duihua",
                "/Spring",
                "/summer",
                "/autumn",
                "/winter",
                "/wujiangxuanze",
                "/dianwei",
                "/diaochan",
                "/ganling",
                "/guanyu",
                "/guojia",
                "/huangyueying",
                "/huangzhong",
                "/huatuo",
                "/luxun",
                "/lvmeng",
                "/pangtong",
                "/simayi",
                "/sunshangxiang",
                "/xuchu",
                "/xuhuang",
                "/zhangfei",
                "/zhangjiao",
                "/zhangliao",
                "/zhaoyun",
                "/zhenji",
                "/zhouyu",
                "/zhugeliangXX",
                "/xuanzenandu",
                "/juanzhou1",
                "/fengmian",
                "/warrorBG",
                "/baozhatexiao",
                "/jiaoxue",
                "/wujiangka",
                "/tishikuang",
                "/ziti",
                "/pianweidonghua",
                "/shengyin",
                "/load"
        };

        // Linear, case-sensitive search over the 49 names; the first match wins and no match gives
        // -1.
        for ( int i = 0; i < str.length; i++) {
            if ( str[i].equals(filename)) return i;
        }

        return -1;
    }

    /**
     *
     * @param base int
     * @param exponent int
     * @return int
     */
    public static int power(int base, int exponent)
    {
        // Any base to the power 0 is 1; otherwise the loop multiplies exponent-1 more times, so
        // power(3,4) starts at 3 and goes 9, 27, 81.
        if(exponent == 0) return 1;
        int value = base;
        for(int i = 1; i < exponent; i++) value *= base;
        return value;
    }
    /**
     * 游戏输出至命令行
     */
    public static void print(String msg)
    {
        System.out.println(msg);
    }
    /**
     * 选择从（startIndex）开始至（endIndex）之前的玩家手中牌中最大的点数
     * @param cards Card[]
     * @param startIndex int
     * @param endIndex int
     * @return int
     */
    public static int findMaxCardIndex(Card[]cards,int startIndex,int endIndex)
    {
        // A -1 bound means the whole array: start at 0, end at the last element. The scan runs
        // downward and replaces only on a strictly greater value, so the highest index wins a tie:
        // values [3,7,7] give 2. Null slots are skipped, and -1 comes back when the range holds no
        // card.
        int maxCardIndex=-1;
        int startIndex2=(startIndex!=-1)?startIndex:0;
        for(int i=((endIndex==-1)?(cards.length-1):(endIndex-1));i>=startIndex2;i--){
            if(cards[i]==null) continue;
            if(maxCardIndex==-1)
                maxCardIndex=i;
            else if(cards[i].value>cards[maxCardIndex].value)
                maxCardIndex=i;
        }
        return maxCardIndex;
    }
    /**
     * 选择从（startIndex）开始至（endIndex）之前的玩家手中牌中最小的点数
     * @param cards Card[]
     * @param startIndex int
     * @param endIndex int
     * @return int
     */
    public static int findMinCardIndex(Card[]cards,int startIndex,int endIndex)
    {
        // Same bound rules as findMaxCardIndex with endIndex exclusive, but scanning upward with
        // strict less-than, so ties keep the lowest index: values [5,2,2] give 1. It returns -1
        // when every slot in range is null.
        int minCardIndex=-1;
        int startIndex2=(startIndex!=-1)?startIndex:0;
        for(int i=startIndex2;i<((endIndex==-1)?cards.length:endIndex);i++){
            if(cards[i]==null) continue;
            if(minCardIndex==-1)
                minCardIndex=i;
            else if(cards[i].value<cards[minCardIndex].value)
                minCardIndex=i;
        }
        return minCardIndex;
    }
    /**
     * 取出非空的卡牌按顺序排序并返回，全部为空时返回null
     * @param cards Card[]
     * @return Card[]
     */
    public static Card[] sortedCards(Card[]cards)
    {
        // The first pass counts non-null cards so the result can be sized exactly.
        int len=0;
        for(int i=0;i<cards.length;i++){
            if(cards[i]==null) continue;
            len++;
        }
        // An array with no cards, including a zero-length one, gives null rather than an empty
        // array, so callers must check before use.
        if (len==0) return null;
        // With no null slots the input array itself is reused, so it is sorted in place and the
        // caller's array is reordered; otherwise a compacted copy is filled in the original order
        // and then sorted.
        Card[]nCards=(len==cards.length)?cards:new Card[len];
        int nindex=0;
        for(int i=0;i<cards.length;i++){
            if(cards[i]==null) continue;
            nCards[nindex++]=cards[i];
        }
        // Ordering uses each card's order field, not its value.
        quickSort(nCards,0,nCards.length-1);
        return nCards;
    }
    /**
     * 排序
     * @param cards Card[]
     * @param p int
     * @param r int
     */
    private static void quickSort(Card[] cards,int p,int r)
    {
        if(p<r){
            // Partitions the inclusive range p..r around the order of the middle card, then
            // recurses on each side.
            byte x=cards[(p+r)/2].order;
            int i=p,j=r;
            while(true){
                while(cards[i].order<x) i++;
                while(cards[j].order>x) j--;
                if(i>=j) break;
                Card temp=cards[j];
                cards[j]=cards[i];cards[i]=temp;
            }
            quickSort(cards,p,i-1);
            quickSort(cards,j+1,r);
        }
    }
    /**
     * 判断是否是王牌对
     * @param cards Card[]
     * @return boolean
     */
    private static boolean isJokerPair(Card[] cards)
    {
        if(cards.length!=2) return false;
        // Two value-13 cards also satisfy isPair, which is why getHandType tests this method
        // first.
        if(cards[0].value==13&&cards[1].value==13)
            return true;
        return false;
    }
    /**
     * 判断是否是4张牌
     * @param cards Card[]
     * @return boolean
     */
    private static boolean isFourOfKind(Card[] cards)
    {
        if(cards.length!=4) return false;
        // Needs exactly four cards of one value; because the equalities are chained, card order
        // does not matter.
        if(cards[0].value==cards[1].value&&cards[1].value==cards[2].value&&cards[2].value==cards[3].value)
            return true;
        return false;
    }
    /**
     * 判断是否是对子（2张牌）
     * @param cards Card[]
     * @return boolean
     */
    private static boolean isPair(Card[] cards)
    {
        if(cards.length!=2) return false;
        if(cards[0].value==cards[1].value)
            return true;
        return false;
    }
    /**
     * 判断是否是3张牌
     * @param cards Card[]
     * @return boolean
     */
    private static boolean isTriple(Card[] cards)
    {
        if(cards.length!=3) return false;
        // Exactly three cards of one value; a four-card group fails the length check and is left
        // to isFourOfKind.
        if(cards[0].value==cards[1].value&&cards[1].value==cards[2].value)
            return true;
        return false;
    }
    /**
     * 判断是否是顺子（至少5张连续的牌）
     * @param cards Card[]
     * @param unsorted boolean
     * @return boolean
     */
    private static boolean isStraight(Card[] cards,boolean unsorted)
    {
        if(cards.length<5) return false;
        // Unsorted input is sorted by order first; sortedCards may reorder the passed array itself
        // when it holds no nulls.
        Card[] nCards=(unsorted)?GameUtil.sortedCards(cards):cards;
        for(int i=0;i<nCards.length;i++){
            // Each card must sit exactly i above the first, and no card may have value 12 or 13:
            // 3,4,5,6,7 passes, 8,9,10,11,12 fails at the 12, and 3,4,4,5,6 fails at the second 4.
            if(nCards[i].value!=nCards[0].value+i
                    ||nCards[i].value==12||nCards[i].value==13)
                return false;
        }
        return true;
    }
    /**
     * 判断是否是连队（至少要求3对并且是偶数张连续的牌）
     * @param cards Card[]
     * @param unsorted boolean
     * @return boolean
     */
    private static boolean isPairStraight(Card[] cards,boolean unsorted)
    {
        // Needs an even count of at least six, which means three pairs or more.
        if(cards.length<6||cards.length%2!=0) return false;
        Card[] nCards=(unsorted)?GameUtil.sortedCards(cards):cards;
        // temp is reused as a two-card window over each pair; concise keeps the first card of each
        // pair for the run check.
        Card[] temp=new Card[2];Card[] concise=new Card[nCards.length/2];
        for(int i=0;i<nCards.length/2;i++){
            // Cards 2i and 2i+1 must form a pair, so 3,3,4,4,5,5 passes while 3,4,3,4,5,5 fails at
            // the first window although it holds the same values.
            temp[0]=nCards[i*2];temp[1]=nCards[i*2+1];
            if(!GameUtil.isPair(temp)) return false;
            concise[i]=nCards[i*2];
        }
        // The pair values must rise by one each with no 12 or 13: 3,3,4,4,5,5 reduces to 3,4,5 and
        // passes.
        for(int i=0;i<concise.length;i++)
            if(concise[i].value!=concise[0].value+i
                    ||concise[i].value==12||concise[i].value==13)
                return false;
        return true;
    }
    /**
     * 判断是否是飞机（至少要求2个3张并且是3的倍数张连续的牌）
     * @param cards Card[]
     * @param unsorted boolean
     * @return boolean
     */
    private static boolean isTripleStraight(Card[] cards,boolean unsorted)
    {
        // Needs a multiple of three cards, at least six, which means two triples or more.
        if(cards.length<6||cards.length%3!=0) return false;
        Card[] nCards=(unsorted)?GameUtil.sortedCards(cards):cards;
        Card[] temp=new Card[3];Card[] concise=new Card[nCards.length/3];
        for(int i=0;i<nCards.length/3;i++){
            // Each block of three consecutive cards must be a triple, and the first card of each
            // block stands for it.
            temp[0]=nCards[i*3];temp[1]=nCards[i*3+1];temp[2]=nCards[i*3+2];
            if(!GameUtil.isTriple(temp)) return false;
            concise[i]=nCards[i*3];
        }
        // Adjacent triple values must differ by exactly one and neither may be 12: 5,5,5,6,6,6
        // passes and 5,5,5,7,7,7 fails.
        for(int i=0;i<concise.length-1;i++)
            if(concise[i].value+1!=concise[i+1].value)
                return false;
            else if(concise[i].value==12||concise[i+1].value==12)
                return false;
        return true;
    }
    /**
     * 返回手牌的类型
     * @param cardGroup CardGroup
     * @param isUnsortedGroup boolean
     * @return byte
     */
    public static byte getHandType(CardGroup cardGroup,boolean isUnsortedGroup)
    {
        // A one-card group is SINGLE whatever the card is.
        if(cardGroup.size==1) return SINGLE;
        // Order matters: two value-13 cards would also pass isPair, so JOKER_PAIR is tested first.
        // isUnsortedGroup reaches only the straight tests, because the same-value tests do not
        // depend on card order.
        if(GameUtil.isJokerPair(cardGroup.getCards()))
            return JOKER_PAIR;
        if(GameUtil.isPair(cardGroup.getCards()))
            return PAIR;
        if(GameUtil. isTriple(cardGroup.getCards()))
            return TRIPLE ;
        if(GameUtil.isFourOfKind(cardGroup.getCards()))
            return FOUR_OF_KIND;
        if(GameUtil.isStraight(cardGroup.getCards(),isUnsortedGroup))
            return STRAIGHT;
        if(GameUtil.isPairStraight(cardGroup.getCards(),isUnsortedGroup))
            return PAIR_STRAIGHT;
        if(GameUtil.isTripleStraight(cardGroup.getCards(),isUnsortedGroup))
            return TRIPLE_STRAIGHT;
        // Any count or pattern not matched above, such as two unequal cards, gives INVALID.
        return INVALID;
    }
    /**
     * 检查牌组是否能压过目前的最大牌组
     * @param cardGroup CardGroup
     * @return boolean
     */
    public static boolean canBeat(CardGroup cardGroup)
    {
        // With nothing on the table, or an empty table play, any play is allowed.
        if(BattleScene.tablePlay==null||BattleScene.tablePlay.size==0)return true;
        byte curType=BattleScene.tablePlay.type;
        // Nothing beats a JOKER_PAIR on the table.
        if(curType==JOKER_PAIR) return false;
        // A cached type other than INVALID is trusted; otherwise the type is computed on the
        // assumption that the cards are already sorted.
        byte nType = (cardGroup.type==INVALID)?GameUtil.getHandType(cardGroup,false):cardGroup.type;
        switch(nType){
            // A JOKER_PAIR beats every other table type.
            case JOKER_PAIR: return true;
            // Four of a kind beats any other table type and, against another four, needs a
            // strictly higher rank.
            case FOUR_OF_KIND: if(curType!=FOUR_OF_KIND)return true;
            else return (cardGroup.rank>BattleScene.tablePlay.rank);
            // A single beats only a single. All rank comparisons are strict, so a rank-5 single
            // against a rank-5 single returns false.
            case SINGLE:if(curType!=SINGLE)return false;
            else{
                // When both singles have rank 13, the suits decide, compared against the first
                // table card.
                if(cardGroup.rank==13&&BattleScene.tablePlay.rank==13)
                    return (cardGroup.getCards()[0].suit>BattleScene.tablePlayCards[0].suit);
                else return (cardGroup.rank>BattleScene.tablePlay.rank);
            }
            // Pairs compare only with pairs, by rank.
            case PAIR: if(curType!=PAIR)return false;
            else return (cardGroup.rank>BattleScene.tablePlay.rank);
            case TRIPLE : if(curType!=TRIPLE)return false;
            else{
                // Triples must also match the table play's card count before rank is compared.
                if(BattleScene.tablePlay.size!=cardGroup.size)return false;
                else return cardGroup.rank>BattleScene.tablePlay.rank;
            }
            // The three straight kinds share one rule: same type, same card count and strictly
            // higher rank, so a five-card straight never beats a six-card one.
            case STRAIGHT :
            case PAIR_STRAIGHT:
            case TRIPLE_STRAIGHT: if(curType!=nType)return false;
            else{
                if(cardGroup.size!=BattleScene.tablePlay.size)return false;
                else return cardGroup.rank>BattleScene.tablePlay.rank;
            }
            // Type code 9 follows the same-type, higher-rank rule with no size check.
            case 9: if(curType!=nType)return false;
            else return (cardGroup.rank>BattleScene.tablePlay.rank);
            // INVALID and any unlisted type cannot beat anything.
            default :return false;
        }
    }
    /**
     * 随机产生整数（非负）
     * @return int
     */
    public static int nextNonNegativeInt()
    {
        return Math.abs(random.nextInt());
    }
    /**
     * 随机产生布尔值
     * @return boolean
     */
    public static boolean nextBoolean()
    {
        // An arithmetic shift by 31 leaves -1 for a negative int and 0 otherwise, so the result is
        // true exactly when the sign bit is set: -5 gives true and 7 gives false.
        return (random.nextInt()>>31)!=0;
    }
    /**
     * 将牌组整理成独立的牌，添加至该牌所属玩家的备用牌（warlord.cardGroups[SINGLE]）列表
     * @param cardGroup CardGroup
     */
    public static void splitIntoSingles(CardGroup cardGroup)
    {
        // An empty group adds nothing, not even an empty list.
        if(cardGroup.size==0) return;
        // Missing sort, type and key data are computed before the split, as in the other
        // extractors.
        if(!cardGroup.sorted) cardGroup.sortCards();
        if(!cardGroup.typed) cardGroup.detectType();
        if(!cardGroup.keyed) cardGroup.computeKeys();
        // The player's SINGLE list is created on first use; entries are appended, so running this
        // twice on one group lists each card twice.
        if(GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[SINGLE]==null)
            GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[SINGLE]=new Vector();
        for(int i=0;i<cardGroup.size;i++){
            CardGroup tcardGroup=new CardGroup(cardGroup.playerIndex,1);//仅需要第一张牌
            tcardGroup.addCard(cardGroup.cardIndices[i]);
            // All three flags are set by hand, so later code does not recompute data for a
            // one-card group already known to be SINGLE.
            tcardGroup.typed=true;tcardGroup.sorted=true;tcardGroup.keyed=true;
            tcardGroup.type=SINGLE;
            GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[SINGLE].addElement(tcardGroup);
        }
    }
    /**
     * 按照指定的组合类型移除牌组中可形成该组合的所有牌（用原有的牌组减去空的和剩余的）
     * 返回余下不连续的牌把操作结果不符合的牌重新填入
     * @param cardGroup CardGroup
     * @param handType int
     * @return CardGroup
     */
    public static CardGroup extractGroups(CardGroup cardGroup,int handType)
    {
        if(!cardGroup.sorted) cardGroup.sortCards();
        if(!cardGroup.typed) cardGroup.detectType();
        if(!cardGroup.keyed) cardGroup.computeKeys();

        // Clears the used mark on every card of this group, because leftovers are chosen by that
        // mark and a stale mark from an earlier run would drop a card.
        for(int i=0;i<cardGroup.size;i++)
            GameCanvas.playerWarlords[cardGroup.playerIndex].hand[cardGroup.cardIndices[i]].used=false;
        // groupSize is one less than the number of cards per match: 0 for SINGLE, 1 for PAIR and
        // JOKER_PAIR, 2 for TRIPLE, 3 for FOUR_OF_KIND.
        int groupSize=0;
        // For a handType not listed here groupSize stays 0 and the matcher below never sets flag,
        // so every card comes back in the leftover group.
        switch(handType){
            case JOKER_PAIR:
            // With too few cards for the requested kind, the input group itself, not a copy, is
            // returned marked INVALID.
            case PAIR: if(cardGroup.size<2){
                cardGroup.type=INVALID;
                return cardGroup;//仅处理对子或王牌对
            }groupSize=1;break;
            case SINGLE:if(cardGroup.size<1){
                cardGroup.type=INVALID;
                return cardGroup;//仅处理单牌
            }groupSize=0;break;
            case TRIPLE: if(cardGroup.size<3){
                cardGroup.type=INVALID;
                return cardGroup;//仅处理三张
            }groupSize=2;break;
            case FOUR_OF_KIND: if(cardGroup.size<4){
                cardGroup.type=INVALID;
                return cardGroup;//仅处理四张
            }groupSize=3;break;
        }
        // A window of groupSize+1 adjacent cards slides one position at a time over the sorted
        // cards, and past a match's cards, so no card joins two groups. The last start is
        // size-groupSize-1, so the window never runs past the end.
        for(int i=0;i<=cardGroup.size-groupSize-1;i++){
            // Matches are found only among cards that are adjacent in the group's current order,
            // so the earlier sort decides what can be grouped.
            CardGroup nCardGroup=new CardGroup(cardGroup.playerIndex);
            nCardGroup.keyed=true;nCardGroup.sorted=true;
            for(int j=0;j<=groupSize;j++)
                nCardGroup.addCard(cardGroup.cardIndices[i+j]);
            boolean flag=false;
            switch(handType){
                case JOKER_PAIR: flag=GameUtil.isJokerPair(nCardGroup.getCards());break;
                case PAIR: flag=GameUtil.isPair(nCardGroup.getCards());break;
                case SINGLE:flag=(nCardGroup.getCards().length==1);break;
                case TRIPLE: flag=GameUtil.isTriple(nCardGroup.getCards());break;
                case FOUR_OF_KIND: flag=GameUtil.isFourOfKind(nCardGroup.getCards());break;
            }
            if(flag){//已识别出该子类型则拷贝并初始化为“空”状态
                if(GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[handType]==null)
                    GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[handType]=new Vector();
                nCardGroup.type=(byte)handType;nCardGroup.typed=false;nCardGroup.sorted=true;nCardGroup.keyed=true;
                GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[handType].addElement(nCardGroup);
                // Marks the matched cards so the leftover pass below leaves them out.
                for(int j=0;j<nCardGroup.size;j++)
                    GameCanvas.playerWarlords[cardGroup.playerIndex].hand[nCardGroup.cardIndices[j]].used=true;
                // With the loop's i++ this steps past every matched card. For values 3,3,3,5 and
                // PAIR, the window at 0 matches and i jumps to 2. The window 3,5 then fails,
                // leaving the third 3 and the 5.
                i+=groupSize;
            }
        }//end for 1
        // Leftover cards keep the input's relative order, so sorted is set true, and the type is
        // left for later detection.
        CardGroup leftCardGroup=new CardGroup(cardGroup.playerIndex);
        for(int i=0;i<cardGroup.size;i++)
            if(!GameCanvas.playerWarlords[cardGroup.playerIndex].hand[cardGroup.cardIndices[i]].used)
                leftCardGroup.addCard(cardGroup.cardIndices[i]);
        leftCardGroup.type=INVALID;leftCardGroup.typed=false;
        leftCardGroup.sorted=true;leftCardGroup.keyed=true;
        return leftCardGroup;
    }
    /**
     * 若牌组中有顺子（5张以上的连续牌）则把提取出来形成组合返回剩余无法组成的剩余牌
     * @param cardGroup CardGroup
     * @return CardGroup
     */
    public static CardGroup extractStraights(CardGroup cardGroup)
    {
        // Fewer than five cards cannot hold a straight; the input group itself is returned marked
        // INVALID, which also ends the recursion below.
        if(cardGroup.size<5) {
            cardGroup.type=INVALID;
            return cardGroup;//保留用于下一轮比较
        }
        if(!cardGroup.sorted) cardGroup.sortCards();
        if(!cardGroup.typed) cardGroup.detectType();
        if(!cardGroup.keyed) cardGroup.computeKeys();

        // offset becomes 1 once any straight is stored and decides whether the leftover is
        // searched again.
        int offset=0;
        CardGroup leftCardGroup=new CardGroup(cardGroup.playerIndex);
        // The leftover is marked unsorted because cards reach it out of order; mergeHands keeps
        // that false, so the recursive call sorts it first.
        leftCardGroup.type=INVALID;leftCardGroup.keyed=true;leftCardGroup.sorted=false;leftCardGroup.typed=false;
        CardGroup straightCardGroup=new CardGroup(cardGroup.playerIndex);
        straightCardGroup.type=STRAIGHT;straightCardGroup.keyed=true;straightCardGroup.sorted=true;straightCardGroup.typed=false;
        Card[] unsortedCards = cardGroup.getCards();
        for(int i=0;i<cardGroup.size;i++){//遍历的过程中存在重复的牌放入残留牌组，不组成顺子
            // A card equal to the run's rank is a duplicate and goes to the leftover, where a
            // later pass may build a second straight from it; a card one above the rank extends
            // the run.
            boolean flag=false;
            // A 12 or 13 never joins a run; it goes to the leftover and also closes the current
            // run.
            if(unsortedCards[i].value==12||unsortedCards[i].value==13)
            {//不应组成顺子的牌
                leftCardGroup.addCard(cardGroup.cardIndices[i]);//保留用于比较
                flag=true;
            }
            else if(straightCardGroup.size==0)//确保在空的情况下加入第一张牌
                straightCardGroup.addCard(cardGroup.cardIndices[i]);
            else if(straightCardGroup.rank==unsortedCards[i].value)//重复值则放入残留牌组
                leftCardGroup.addCard(cardGroup.cardIndices[i]);//保留用于比较
            else if(unsortedCards[i].value==straightCardGroup.rank+1)
                straightCardGroup.addCard(cardGroup.cardIndices[i]);
            else {//不是重复值以及提取顺子点数不连续打断顺子的查找
                // Any other value ends the run; stepping i back means the same card is examined
                // again as the first card of a fresh run.
                i--;//未使用的仍应该保留用于下一轮的比较若打断了则下一轮不一定能再次找到原来的顺子
                flag=true;
            }
            // Reaching the last card also closes the run, so a run that ends at the group's end is
            // still judged.
            if(i==cardGroup.size-1)//提取的过程中遇到牌组末尾打断对顺子的查找
                flag=true;
            if(flag){
                // A run shorter than five cards is folded back into the leftover and a fresh empty
                // run begins.
                if(straightCardGroup.size<5){//不能提取成有效的顺子直接放入残留牌组等待下一轮比较
                    leftCardGroup=mergeHands(leftCardGroup,straightCardGroup,cardGroup.playerIndex);
                    straightCardGroup=new CardGroup(cardGroup.playerIndex);
                    straightCardGroup.type=STRAIGHT;straightCardGroup.keyed=true;straightCardGroup.sorted=true;straightCardGroup.typed=false;
                    continue;
                }else{//有效顺子
                    // A run of five or more goes to the player's STRAIGHT list, which is created
                    // on first use.
                    if(GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[STRAIGHT]==null)
                        GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[STRAIGHT]=new Vector();
                    GameCanvas.playerWarlords[cardGroup.playerIndex].cardGroups[STRAIGHT].addElement(straightCardGroup);//添加到有效顺子列表
                    straightCardGroup=new CardGroup(cardGroup.playerIndex);//开始下一批顺子的查找
                    straightCardGroup.type=STRAIGHT;straightCardGroup.keyed=true;straightCardGroup.sorted=true;straightCardGroup.typed=false;
                    offset=1;
                }
            }
        }
        // The leftover holds every card not stored in a straight, so after a pass that stored one
        // it is at least five cards smaller and is searched again; a pass with no straight ends
        // the recursion.
        return (offset!=0)?extractStraights(leftCardGroup):leftCardGroup;//检查被标记为“残留”的牌中是否又存在顺子（可能来自于原有牌组中的重复值留下的多余的牌）
    }
    /**
     * 遍历提取出来的手组偿试组成连队
     * @param group int
     */
    public static void mergeEqualGroups(int group)
    {
        // Returns when the player has no straights to pair.
        if(GameCanvas.playerWarlords[group].cardGroups[STRAIGHT]==null) return;
        if(GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].size()==0) return;
        CardGroup straight1=null,straight2=null;
         /// 提取相等顺子放入连队列表中
        for(int i=0;i<GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].size();i++){
            straight1 = (CardGroup)GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].elementAt(i);
            // Straights already used in a pairing are marked INVALID and skipped, so none joins
            // two pair straights.
            if(straight1.type==INVALID) continue;
            for(int j=i+1;j<GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].size();j++){
                straight2 = (CardGroup)GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].elementAt(j);
                if(straight2.type==INVALID) continue;
                // Two straights match when size, rank and highRank all agree; their cards are
                // merged, then sorted, typed and keyed, and the result goes to the PAIR_STRAIGHT
                // list, created on first use.
                if(straight1.size==straight2.size&&straight1.rank==straight2.rank&&straight1.highRank==straight2.highRank){//提取重复的顺子
                    if(GameCanvas.playerWarlords[group].cardGroups[PAIR_STRAIGHT]==null)
                        GameCanvas.playerWarlords[group].cardGroups[PAIR_STRAIGHT]=new Vector();
                    CardGroup pairStraight=mergeHands(straight2,straight1, group);//重复顺子组成的连队
                    pairStraight.sortCards();pairStraight.detectType();pairStraight.computeKeys();//类型应该是连队
                    GameCanvas.playerWarlords[group].cardGroups[PAIR_STRAIGHT].addElement(pairStraight);//添加至连队表
                    straight1.type=INVALID;straight2.type=INVALID;//标记为解散
                    // Only the first match for straight1 is taken.
                    break;
                }
            }//end for2
        }//end for1
        ///删除重复的顺子（放入连队中的）
        for(int i=0;i<GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].size();i++){
            straight1 = (CardGroup)GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].elementAt(i);
            if(straight1.type==INVALID){
                // Removes the paired straights; stepping i back keeps the element that shifts into
                // slot i from being skipped.
                GameCanvas.playerWarlords[group].cardGroups[STRAIGHT].removeElementAt(i);
                i--;
            }
        }
    }
    /**
     * 遍历提取出来的手组偿试组成飞机
     * @param group int
     */
    public static void mergeAdjacentGroups(int group)
    {
        CardGroup straight1=null,straight2=null;
        // At least two triples are needed before any can be joined.
        if(GameCanvas.playerWarlords[group].cardGroups[TRIPLE]==null) return;
        if(GameCanvas.playerWarlords[group].cardGroups[TRIPLE].size()<=1) return;
        ///成龙提取顺子
        for(int i=0;i<GameCanvas.playerWarlords[group].cardGroups[TRIPLE].size();i++){
            straight1 = (CardGroup)GameCanvas.playerWarlords[group].cardGroups[TRIPLE].elementAt(i);
            if(straight1.type==INVALID) continue;
            boolean flag=false;
            for(int j=i+1;j<GameCanvas.playerWarlords[group].cardGroups[TRIPLE].size();j++){
                straight2 = (CardGroup)GameCanvas.playerWarlords[group].cardGroups[TRIPLE].elementAt(j);
                if(straight2.type==INVALID) continue;
                // Two triples are adjacent when their ranks line up by one in either direction;
                // any pair involving 12 is skipped.
                if((straight1.rank==straight2.highRank-1)||(straight1.highRank==straight2.rank+1)){
                    if(straight1.rank==12||straight1.highRank==12
                            ||straight2.highRank==12||straight2.rank==12)
                        continue;//不应组成顺子的牌
                    flag=true;
                }else continue;//不连续
                // Both inputs are marked INVALID for removal below, and straight1 then refers to
                // the merged group so later triples in the scan can extend it. The merged group is
                // a new object and so survives the cleanup.
                straight1.type=INVALID;straight2.type=INVALID;
                straight1=mergeHands(straight1,straight2, group);//合并后的牌组继续参与后续的比较
                straight1.type=TRIPLE_STRAIGHT;
            }
            // One entry is added for each starting triple that merged at least once.
            if(flag) {
                if(GameCanvas.playerWarlords[group].cardGroups[TRIPLE_STRAIGHT]==null)
                    GameCanvas.playerWarlords[group].cardGroups[TRIPLE_STRAIGHT]=new Vector();
                GameCanvas.playerWarlords[group].cardGroups[TRIPLE_STRAIGHT].addElement(straight1);
            }//添加至飞机表
        }//end for1
        ///删除重复的成龙提取后的三张（放入飞机中的）
        for(int i=0;i<GameCanvas.playerWarlords[group].cardGroups[TRIPLE].size();i++){
            straight1 = (CardGroup)GameCanvas.playerWarlords[group].cardGroups[TRIPLE].elementAt(i);
            // Removes every triple consumed by a merge, stepping i back after each removal.
            if(straight1.type==INVALID){
                GameCanvas.playerWarlords[group].cardGroups[TRIPLE].removeElementAt(i);
                i--;
            }
        }
    }
    /**
     * 合并两个手牌组
     * @param group01 CardGroup
     * @param group02 CardGroup
     * @param playerIndex int
     * @return CardGroup
     */
    public static CardGroup mergeHands(CardGroup group01,CardGroup group02,int playerIndex)
    {
        CardGroup mergeGroup=new CardGroup(playerIndex);
        // The result is unkeyed and untyped and counts as sorted only if both inputs are;
        // group01's cards are simply placed before group02's.
        mergeGroup.keyed=false;mergeGroup.typed=false;mergeGroup.sorted=true;
        mergeGroup.sorted &= group01.sorted;
        // Slots holding -1 are skipped, so only real card indices are copied, and the input groups
        // are left unchanged.
        for(int i=0;i<group01.cardIndices.length;i++)
            if(group01.cardIndices[i]!=-1)
                mergeGroup.addCard(group01.cardIndices[i]);
        mergeGroup.sorted &= group02.sorted;
        for(int i=0;i<group02.cardIndices.length;i++)
            if(group02.cardIndices[i]!=-1)
                mergeGroup.addCard(group02.cardIndices[i]);
        return mergeGroup;
    }
    /**
     * 合并手牌组
     * @param groups CardGroup[]
     * @param playerIndex int
     * @return CardGroup
     */
    public static CardGroup mergeAllHands(CardGroup[] groups,int playerIndex)
    {
        // Works as mergeHands does, for any number of groups; an empty array gives an empty group
        // still flagged sorted.
        CardGroup mergeGroup=new CardGroup(playerIndex);
        mergeGroup.keyed=false;mergeGroup.typed=false;mergeGroup.sorted=true;
        for(int i=0;i<groups.length;i++){
            mergeGroup.sorted &= groups[i].sorted;
            for(int j=0;j<groups[i].cardIndices.length;j++)
                if(groups[i].cardIndices[j]!=-1)
                    mergeGroup.addCard(groups[i].cardIndices[j]);
        }
        return mergeGroup;
    }
    /**
     * 找出所有能组成有效组合的组合列表
     * @param cardGroup CardGroup
     * @return CardGroup[]
     */
    public static CardGroup[] enumerateSubsets(CardGroup cardGroup)
    {
        if(!cardGroup.sorted) cardGroup.sortCards();
        if(!cardGroup.typed) cardGroup.detectType();
        if(!cardGroup.keyed) cardGroup.computeKeys();

        // Collects every valid subset found at this level and below.
        Vector vec = new Vector();
        for(int index=0;index<cardGroup.size;index++){
            // The prefix of cards 0..index is tested; it is a prefix of a sorted group, so it is
            // flagged sorted and keyed without recomputation.
            CardGroup tempGroup=new CardGroup(cardGroup.playerIndex);
            for(int i=0;i<=index;i++)
                tempGroup.addCard(cardGroup.cardIndices[i]);
            tempGroup.sorted=true;tempGroup.keyed=true;
            if(tempGroup.isValidGroup())
                vec.addElement(tempGroup);
            // The group without card index is searched recursively, so each call has one card
            // fewer, and a zero-card group returns an empty array. A group of n cards makes n such
            // calls, so work grows factorially, and one subset found along several removal orders
            // is listed more than once.
            tempGroup=new CardGroup(cardGroup.playerIndex);
            for(int i=0;i<cardGroup.size;i++)
                if(i!=index)
                    tempGroup.addCard(cardGroup.cardIndices[i]);
            tempGroup.sorted=true;tempGroup.keyed=true;
            CardGroup[] subTempSet=enumerateSubsets(tempGroup);
            for(int j=0;j<subTempSet.length;j++)
                vec.addElement(subTempSet[j]);
        }
        CardGroup[]result = new CardGroup[vec.size()];
        vec.copyInto(result);
        return result;
    }
}

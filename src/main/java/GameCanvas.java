/*
 * Runs the whole game as one full-screen MIDP canvas driven by a single game thread. run()
 * repaints about every 100 ms, and each paint() first calls updateFrame(), which reads keys and
 * advances whatever the packed state word selects, then drawCurrentScreen(), which draws that same
 * state. Key and pointer callbacks only set bit masks; updateKeyState() turns those into per-frame
 * pressed, released and double-press edges. Nearly all data is static and shared by the update
 * handlers, the draw methods and the step-per-frame loaders that build and free assets between
 * screens, while fee SMS sending, the record-store fee counts and MBox uploads also pass through
 * here.
 */
import com.qq.sms.QQSMS;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable supplies the frame loop in run(); InfoListener lets the MBox client report back through
 * notify().
 */
public final class GameCanvas extends Canvas implements GameData, Runnable,
		InfoListener {
	/**
	 * Created in the constructor and used only by handleFeeSend, which asks it for the fee mode
	 * and builds the SMS number and payload from it.
	 */
	public static QQSMS smsSdk;
	/** 为 true 时主循环结束并退出程序 */
	public static boolean stopped = false;
	/**
	 * The Graphics of the latest paint() call, stored before any handler runs, so update handlers
	 * that draw (the notices for states 7 and 15, the credits and promo screens) can only use it
	 * during that paint.
	 */
	public static Graphics screenGraphics;

	public static byte tutorialFlagsCleared = 0;
	public static byte bidFlagsCleared = 0;
	/** 地图只绘制一次的计数 */
	public static byte pageFrame = 0;
	/**
	 * While 0, the warrior-select substate of the map draws all city markers once and then
	 * increments it, so the markers are not redrawn every frame.
	 */
	public static byte sceneLoaded = 0;
	/**
	 * 0 means the warrior list still has to be drawn once while introShown is true; drawMapScreen
	 * increments it after drawing, and leaving pause or the fee screen sets it back to 0 to force
	 * one redraw.
	 */
	public static byte pendingState = 0;

	/**
	 * On the warrior-select screen, false means a key changed the list, so the next paint redraws
	 * it and sets this back to true; while true the list is drawn only when pendingState is 0.
	 */
	public static boolean introShown = true;
	/**
	 * The show...Menu flags are always cleared together when pause, help, the in-game menu or the
	 * fee screen is left.
	 */
	public static boolean showMainMenu = true;
	public static boolean showSubMenu = true;
	public static boolean showSaveMenu = true;
	public static boolean showPartyMenu = true;
	public static boolean showHelpMenu = true;
	public static boolean showRecordMenu = true;
	public static boolean showOptionMenu = true;
	public static boolean showInfoMenu = true;
	public static boolean showConfirmMenu = true;
	public static boolean showLoadMenu = true;
	public static boolean showSoundMenu = true;
	public static boolean lordTalkShown = false;
	public static boolean tutorialHintShown = false;
	public static boolean feeDone = false;
	/**
	 * Chosen on the sound prompt and through the menu sound items; updateFrame starts or stops the
	 * two players from it on every frame except while paused.
	 */
	public static boolean musicOn = false;
	/**
	 * True for a new campaign: loadMapAssets then gives the human seat the lord's two default
	 * warriors, and initStorySprites loads the opening script and clears the flag.
	 */
	public static boolean firstRun = true;
	/**
	 * Chooses which story script initStorySprites loads after the first run: column 0 when true,
	 * column 1 when false.
	 */
	public static boolean humanSideWon = false;
	/** 章号 */
	public static byte chapterIndex = 0;
	/**
	 * Read from SaveData at startup; it decides whether the campaign submenu offers the nineEleven
	 * items or only tenItem.
	 */
	public static boolean hasPlayerSave = false;
	public static boolean needsRefresh = true;
	/**
	 * Set on every frame of the campaign map; after a successful purchase of item 0 it sends the
	 * fee screen straight into main state 5 instead of restoring the previous state.
	 */
	public static boolean fullPackPending = false;
	public static Animator juanzhouFrame = null;

	/** 主状态、子状态、三级状态分别占低 8 位、8~15 位、16~23 位 */
	public static int packedState = -1;
	/**
	 * Holds the whole packed word from before the last set...State call; restorePreviousState uses
	 * only its low byte, as the main state.
	 */
	public static int prevState = -1;
	/**
	 * prevSubState and prevThirdState are updated only by setSubState and setThirdState, so they
	 * hold the values from before the most recent of those calls, never from before a
	 * setMainState.
	 */
	public static int prevSubState = -1;
	public static int prevThirdState = -1;
	/** 状态刚切换时跳过一次绘制 */
	public static boolean repaintRequested = false;
	/**
	 * Set by loaders and splash setup so the loading screen is still drawn on the frame right
	 * after a state change; paint() clears it every frame, so loaders set it again on each step.
	 */
	public static boolean forcePaint = false;
	/**
	 * Step counter shared by every step-per-frame loader and by releaseBattleAssets; each one
	 * resets it to 0 when it finishes, so only one sequence can be in progress at a time.
	 */
	public static int loadStep = 0;
	/**
	 * Three seats; the warrior-select screen edits the groups and warriorCount of seat 0.
	 */
	public static PlayerSeat[] playerWarlords;
	public static Animator mapImage = null;
	public static FontSet mapImageData = null;
	public static Animator duihuaImage = null;
	public static FontSet duihuaData = null;
	public static Animator warriorSelectImage = null;
	public static Animator kuangImage = null;
	public static FontSet kuangData = null;
	/**
	 * Warriors of the current screen: the two fixed tutorial warriors, or the chapter list built
	 * by setupWarriorSelect, whose rows scrollTop indexes.
	 */
	public static Skill[] warriorSlots = null;
	public static CityObject[] cityObjects = null;
	public static PageRenderer battleSprite = null;
	/**
	 * Dialog pages that introduce newly gained warriors, one per entry of warriorSlotIds.
	 */
	public static PageRenderer[] warriorShowSprites = new PageRenderer[2];
	/**
	 * Warrior ids still waiting to be introduced on the map, with -1 for an entry already shown;
	 * the matching warriorSlots index is the id minus GameData.warriorIdBase of seat 0's lord.
	 */
	public static int[] warriorSlotIds = new int[2];
	/** 正在展示的新得武将在 warriorSlotIds 中的下标，-1 表示没有 */
	public static int selectedWarriorIndex = -1;
	public static Animator jiaoxueImage = null;
	public static FontSet jiaoxueData = null;
	public static PageRenderer jiaoxueSprite = null;
	public static PageRenderer jiaoxueSkillSprite = null;
	public static PageRenderer warriorShowSprite1 = null;
	public static PageRenderer warriorShowSprite2 = null;
	public static PageRenderer jiaoxueSprite2 = null;
	public static PageRenderer jiaoxueSprite3 = null;
	public static PageRenderer lordSkillSprite4 = null;
	public static PageRenderer lordSkillSprite5 = null;
	/**
	 * Stage of main state 14: 0 loads map assets, 1 loads battle assets, 2 enters the game.
	 */
	public static int resumeLoadStep = 0;
	/**
	 * Until true, the menu frame shows action 14 in place of a cursor action, and the menu loader
	 * goes to the intro state 12 rather than the list.
	 */
	public static boolean coverIntroPlayed = false;
	public static Animator menuFrame = null;
	public static Animator menuKuang = null;
	public static Animator juanzhouImage = null;
	/**
	 * Numbers of the used save slots in ascending order; selectedRank indexes this array and
	 * selectedSlot holds the slot it names.
	 */
	public static int[] availableIds = null;
	/**
	 * Item codes of the list the cursor walks; it is swapped between the constant tables below and
	 * partyMenu as submenus open and close.
	 */
	public static int[] menuItems = null;
	public static int menuCursor = 0;
	public static int menuSubCursor = 0;
	public static int partyCursor = 0;
	public static boolean skillPanelShown = false;
	public static boolean battleMode = false;
	public static boolean battleStarted = false;
	public static boolean tutorialDone = false;
	public static Animator difficultyImage = null;
	public static Animator juanzhouImage2 = null;
	public static FontSet juanzhouData = null;
	public static PageRenderer lordSkillSprite = null;
	public static PageRenderer lordSkill1 = null;
	public static Animator splashImage = null;
	public static FontSet splashData = null;
	public static Animator loadingImage = null;
	public static PageRenderer lordSkill2 = null;
	/**
	 * Cursor on the lord-choice screen, from 0 to 2; confirming copies it into chapterIndex and
	 * resets it to 0.
	 */
	public static byte difficulty = 1;
	public static byte selectedSlot = 0;
	public static byte selectedRank = 0;
	/**
	 * Incremented once per updateFrame; the map screen blinks from tickCounter / 3 % 2 and
	 * tickCounter / 5 % 2.
	 */
	public static int tickCounter = 0;
	public static PageRenderer commonSprite = null;
	public static PageRenderer lordSkill3 = null;
	public static PageRenderer lordCallScore = null;
	public static Animator numberImage = null;
	public static FontSet numberData = null;
	/**
	 * Frame counter of map substates 2 and 4; handleMapTurn resets it when it leaves those
	 * substates.
	 */
	public static byte waitTicks = 0;
	public static Animator pianweiImage = null;
	public static PageRenderer gameOverSprite = null;
	public static PageRenderer gameOverSprite2 = null;
	public static boolean gameOverShown = false;
	public static boolean helpScrolled = false;
	public static boolean backgroundPaused = false;
	static Player menuMusic = null;
	static Player gameMusic = null;
	/**
	 * Set by hideNotify and cleared by showNotify; while it is set, every paint redirects to the
	 * paused state 19.
	 */
	public static boolean hidden = false;
	static Image[] bgImages = null;
	/**
	 * Promotion URLs read from the app properties Tj1Url to Tj3Url, parallel to bgImages and
	 * promoTexts.
	 */
	static String[] tjUrls = null;
	/**
	 * Sub state of main state 6 at the last paint, restored when leaving pause so the map resumes
	 * at the same step.
	 */
	public static int lastPaintState;
	/**
	 * Main state to return to when pause ends; hideNotify and paint never store 19 here.
	 */
	static int stateBeforeHide = 0;
	/**
	 * Item tables for menuItems: allItems is the main menu, twoItems the yes/no confirms, tenItem
	 * and nineEleven the campaign submenu without and with a save, and twelveThirteen the sound
	 * on/off choice.
	 */
	public static final int[] allItems = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	public static final int[] twoItems = { 0, 1 };
	public static final int[] tenItem = { 10 };
	public static final int[] nineEleven = { 9, 11 };
	public static final int[] twelveThirteen = { 12, 13 };
	static String urlBuffer = "";
	public static String storyText = "  一天，刘备，曹操，孙权闲来无事坐到一起闲聊。决定以斗地主的方式来代替打仗，争夺城池，三个人一拍即合！三人都派出了自己最得力的武将，每个武将各怀绝技，有的能在牌局前占得先机，有的能在牌局中稳定大局，有的能在主公最危急时刻转危为安……最后谁能独占风骚，统一全国呢？！等待着您来揭晓！按“上键”或“2键”选出需要出的牌在选出需要出的牌之后，按“下键”或“8键”取消要出的牌在选出要出的牌之后，按“5键”或“中键”出牌或过牌。左软键“确定/菜单”，右软键“取消/武将技”。";
	/**
	 * Vertical scroll of the credits in pixels: text is drawn from y = 320 minus this value, grows
	 * by 4 per frame, wraps from above 1000 back to 70, and is reset to 70 when help is left.
	 */
	public static int scrollOffset = 70;
	public static final String[] infoLines = { "游戏名称：无双斗地主",
			"-三国杀", "发行商：QQ游戏中心", "提供商：示例工作室", "客服电话：000-00000000 ",
			"客服邮箱：service@", "game.example" };
	static String hintText = "请先用刘备统一全国开启其余君主";
	public static int defaultPartyCount = 5;
	/**
	 * Items of the in-game menu; entry 1 flips between 5 and 6 as sound is toggled, so the array
	 * itself holds the sound label shown.
	 */
	public static int[] partyMenu = { 4, defaultPartyCount, 8, 9 };
	static final String[] promoTexts = {
			"Q版魔幻巨作，首创变身系统，来体验魔幻的世界吧！（下载免费，不含通信费）",
			"色即是空，空即是色，英雄与美人共抚一曲江湖赞歌。（下载免费，不含通信费）",
			"2010年最爽快的卡丁车,绚丽的人物,个性的场景,率领你的蜀国猛将,去狂砍曹兵吧！" };
	/**
	 * Once true, the warrior-select screen stops drawing the overlay announcing the newly opened
	 * warrior; any key press sets it while that overlay's conditions hold.
	 */
	static boolean zhangFeiOpened = false;
	public static boolean skipTalk = false;
	/** 全部关卡收费的确认步骤 */
	static int confirmStep = 1;
	static boolean endingShown = false;
	static String errorLog;
	/**
	 * Set on the warrior-select screen once the sent count of item 1 equals its required count.
	 */
	static boolean warriorPackOwned = false;
	static final String[] feeTextsFull = {
			"激活全部关卡，随剧情开启曹操、孙权和他们的武将，赠送美女乱斗模式.只需支付信息费2元,发送1条短信,2元/条,不含通信费!是否发送?",
			"为了保证正常开通，请不要在发短信的过程中退出游戏或查看短信。" };
	static final String[] feeTextsShort = {
			"仅需2元可轻松获得上述服务。注意：返回游戏后，缴费信息才会保存，请勿强制退出。",
			"武将是克敌制胜的关键,开启即可使用所有君主的武将,合理搭配武将，可取得意想不到的效果!只需支付信息费2元,发送1条短信,2元/条,不含通信费!是否发送?" };

	/*
	 * 0 : 全部关卡 1 : 武将 2 : 美女乱斗
	 */
	static byte[] feeRequired = { 1, 2 };
	/**
	 * Messages needed per item, indexed like feeSentCounts by feeIndex; item 2 needs 0. An item
	 * counts as bought when its sent count equals this value.
	 */
	static byte[] feeRequiredCounts = { 1, 1, 0 };
	/**
	 * Persisted as record 1 of the smsData record store through saveFeeRecord and loadFeeRecord.
	 */
	static byte[] feeSentCounts = { 0, 0, 0 };
	/**
	 * Suffix appended to the payload by feeIndex when the fee mode is not 1; with two entries here
	 * and in feeRequired, the send path only takes feeIndex 0 or 1.
	 */
	static String[] feeCodes = { " 01 01 Z600", " 10 02 Z600" };
	/**
	 * Fee screen step: 0 prompt, 1 build the message, 2 send, 3 success, 4 failure.
	 */
	static int feeStep;
	public static String[] smsCodes = new String[2];
	public static String smsPayload;
	public static String smsUrl;
	public static int feeIndex;
	/**
	 * When true, the menu loader returns to the lord-choice sub state 1 rather than the main list.
	 */
	static boolean usePhoneRecharge = false;
	static byte scrollTop = 0; // 当前选中的行
	static byte scrollBase = 0; // 显示信息的起始行
	static byte visibleRows = 5; // 显示信息的行数
	/**
	 * keyPendingMask is written by the key callbacks; once per frame updateKeyState derives
	 * keyPressedMask (newly down), keyReleasedMask (newly up) and keyHeldMask from it, using the
	 * bits that mapKeyCode assigns.
	 */
	static int keyHeldMask, keyPressedMask, keyReleasedMask, keyDoubleMask;
	/**
	 * keyLatchMask records keys released before any frame saw them held; keyLastMask and
	 * keyRepeatTicks detect a second press of the same key within four frames, which fills
	 * keyDoubleMask.
	 */
	static int keyLastMask, keyRepeatTicks, keyPendingMask, keyLatchMask;
	static MBoxClient mboxClient;
	/**
	 * Score that uploadUserData sends through the MBox client.
	 */
	static int brawlScore = 0;
	/**
	 * Message of the last MBox response of type 3 that returned code 0.
	 */
	static String lastMessage = null;

	public GameCanvas(SanGuo midlet) {
		// The canvas is passed as both display target and listener; the 240 by 320 size matches
		// the drawing area used everywhere, and -6 and -7 are the same key codes that mapKeyCode
		// treats as the soft keys.
		mboxClient = new MBoxClient(SanGuo.midlet, Display.getDisplay(SanGuo.midlet), this,
				this, 240, 320, -6, -7,
				9, 143, "");
		GameCanvas.smsSdk = new QQSMS(midlet);

		setFullScreenMode(true);
		// Starts at main 0, sub 4, third 9, so handleSplash first starts the splash animation and
		// initSplashAssets begins at its reset case. Traced from -1: setMainState(0) gives
		// 0xFFFFFF00, setSubState(4) gives 0xFFFF0400 and setThirdState(9) gives 0xFF090400; the
		// top byte keeps the bits of -1, which every getter masks away.
		setMainState((byte) 0);
		setSubState((byte) 4);
		setThirdState((byte) 9);
		// Animation tables and the splash animator must exist before the thread starts, because
		// the first paint draws the splash.
		loadAnimations();
		GameUtil.collectGarbage();
		// 创建一条线程
		new Thread(this).start();
	}

	/**
	 * Fills Animator's static tables from /anim.bin and creates the splash animator and the
	 * looping menu MIDI player; an IOException is printed and leaves any animations not yet read
	 * unset.
	 */
	private static void loadAnimations() {
		try {
			// getResourceAsStream on a String's class resolves the absolute path from the root of
			// the application's JAR.
			DataInputStream in = new DataInputStream(
					"".getClass().getResourceAsStream("/anim.bin"));

			// Room for 50 animations indexed by chunk number; a larger number throws inside
			// loadAnimChunk, which returns false and ends the loading loop.
			Animator.boxes = new short[50][];
			Animator.pieces = new short[50][];
			Animator.pieceOffsets = new short[50][];
			Animator.frameOffsets = new short[50][];
			Animator.pieceIds = new byte[50][];
			Animator.frameDurations = new byte[50][];
			Animator.frameOffsetXY = new byte[50][];

			splashData = new FontSet();
			splashData.load("/shengyin");
			splashData.setIndex(0, 0);
			splashImage = new Animator(-1,
					GameUtil.indexOfResource("/shengyin"), -1, splashData, false);
			// A MediaException is only printed and leaves menuMusic null; loadMenuAssets creates
			// the player again while it is null.
			try {
				menuMusic = Manager.createPlayer("".getClass()
						.getResourceAsStream("/MenuBG.mid"), "audio/midi");
				menuMusic.setLoopCount(-1);
			} catch (MediaException ex) {
				ex.printStackTrace();
			}

			// Each call reads one complete chunk; the loop stops at the end marker, at the end of
			// the stream or on any error.
			while (loadAnimChunk(in))
				;
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * option picks the width: 0 signed byte, 1 short, 2 int, 3 unsigned byte, any other value
	 * unsigned short. Any read error, end of stream included, is printed and yields 0, so callers
	 * never see an exception from here.
	 */
	private static int readNumber(DataInputStream in, int option) {
		try {
			if (option == 0) {
				return in.readByte();
			} else if (option == 1) {
				return in.readShort();
			} else if (option == 2) {
				return in.readInt();
			} else if (option == 3) {
				return in.readUnsignedByte();
			} else {
				return in.readUnsignedShort();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Allocates option bytes and reads them fully; a failed read is printed and the partly filled
	 * array is still returned.
	 */
	private static byte[] readByteArray(DataInputStream in, int option) {
		byte[] buf = new byte[option];
		try {
			in.readFully(buf);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return buf;
	}

	/**
	 * Reads option big-endian shorts; on error the shorts not yet read stay 0.
	 */
	private static short[] readShortArray(DataInputStream in, int option) {
		short[] buf = new short[option];
		try {
			for (int i = 0, num = option; i < num; i++)
				buf[i] = (short) in.readShort();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return buf;
	}

	/** 读取一段动画数据，序号为 255 或数据读完时返回 false */
	private static boolean loadAnimChunk(DataInputStream in) {
		try {
			// An empty stream ends loading, and a chunk number of 255 read next is the other end
			// marker.
			if (in.available() <= 0)
				return false;

			int idx = readNumber(in, 3); // 动画序号
			if (idx == 255)
				return false;

			// An unsigned short count of boxes stored as four shorts each, so imageId << 2 shorts
			// follow; 3 boxes read 12 shorts.
			int imageId = readNumber(in, 4);
			Animator.boxes[idx] = readShortArray(in, imageId << 2);

			// Piece table: num entries, each an unsigned byte count of four-short records;
			// pieceOffsets stores running totals in shorts from a leading 0. Counts 2 and 3 give
			// [0, 8, 20], and 20 shorts of piece data follow.
			int num = readNumber(in, 3), i = 0, count = 0;

			Animator.pieceOffsets[idx] = new short[num + 1];
			for (i = 1, count = 0; i <= num; i++) {
				count += readNumber(in, 3) << 2;
				Animator.pieceOffsets[idx][i] = (short) count;
			}

			// 读取碎片数据
			Animator.pieces[idx] = readShortArray(in, count);
			// Requests collection between the large allocations of one chunk to reduce peak heap
			// use.
			System.gc();
			// 读取帧
			num = readNumber(in, 3);

			// Frame table: running byte totals per frame, so frames of 2 and 1 entries give [0, 2,
			// 3]; pieceIds and frameDurations then read 3 bytes each and frameOffsetXY reads 6,
			// two bytes per entry.
			Animator.frameOffsets[idx] = new short[num + 1];
			for (i = 1, count = 0; i <= num; i++) {
				count += readNumber(in, 3);
				Animator.frameOffsets[idx][i] = (short) count;
			}

			Animator.pieceIds[idx] = readByteArray(in, count);
			Animator.frameDurations[idx] = readByteArray(in, count);
			Animator.frameOffsetXY[idx] = readByteArray(in, (count << 1));
			// true makes the caller read the next chunk.
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Draws n digit by digit from numberImage, where digit d uses frame offset * 11 + d and each
	 * digit starts after the previous frame's width; e.g. n = 305 with offset 1 uses frames 14, 11
	 * and 16. Type 0 adds frame 10 after the digits, type 1 puts frame 32 before them, type 2 puts
	 * frame 31 before them one pixel higher, type 3 draws digits only, and any other type draws
	 * nothing.
	 */
	public static void drawNumber(int n, int x, int y, int type, int offset) {
		// Nothing is drawn until the splash setup has loaded the number animator.
		if (numberImage == null)
			return;

		String str = "" + n;
		int ox = x;

		int animIdx = 0 + offset * 11;

		switch (type) {
		case 0:
			for (int i = 0; i < str.length(); i++) {
				int frame = animIdx + (str.charAt(i) - '0');
				numberImage.drawFrame(screenGraphics, ox, y, frame);
				ox += numberImage.getFrameWidth(frame);
			}
			numberImage.drawFrame(screenGraphics, ox, y, 10);
			return;

		case 1: {
			numberImage.drawFrame(screenGraphics, ox, y, 32);
			int cx = ox + numberImage.getFrameWidth(32);
			for (int i = 0; i < str.length(); i++) {
				int frame = animIdx + (str.charAt(i) - '0');
				numberImage.drawFrame(screenGraphics, cx, y, frame);
				cx += numberImage.getFrameWidth(frame);
			}
			break;
		}

		case 2: {
			numberImage.drawFrame(screenGraphics, ox, y - 1, 31);
			int cx = ox + numberImage.getFrameWidth(31);
			for (int i = 0; i < str.length(); i++) {
				int frame = animIdx + (str.charAt(i) - '0');
				numberImage.drawFrame(screenGraphics, cx, y, frame);
				cx += numberImage.getFrameWidth(frame);
			}
			break;
		}

		case 3:
			for (int i = 0; i < str.length(); i++) {
				int frame = animIdx + (str.charAt(i) - '0');
				numberImage.drawFrame(screenGraphics, ox, y, frame);
				ox += numberImage.getFrameWidth(frame);
			}
			break;

		default:
			break;
		}
	}

	protected final void paint(Graphics g) {
		// Remembers the map's sub state so leaving pause can return to the same step.
		if (getMainState() == 6)
			lastPaintState = getSubState();

		// While hidden, a paint switches the main state to 19 (0x13) by writing the low byte
		// directly, which leaves prevState untouched, and draws nothing this time.
		if (hidden && getMainState() != 19) {
			repaintRequested = true;
			stateBeforeHide = getMainState();
			packedState &= ~0xff;
			packedState |= 0x13;
			return;
		}

		// Stored before the update so handlers that draw during updateFrame use this frame's
		// Graphics.
		screenGraphics = g;

		// Update runs before drawing, so the draw always shows the state left by this frame's
		// input.
		updateFrame();
		drawCurrentScreen(g);

		forcePaint = false;
	}

	public final void run() {
		while (!stopped) {

			long loadStartTime = System.currentTimeMillis();

			// serviceRepaints blocks until the requested paint has run, so each frame's update and
			// draw finish before the frame is timed.
			repaint();
			serviceRepaints();

			// 空转等待，每帧约 100 毫秒
			try {
				// The wait also ends if the difference turns negative, which happens when the
				// system clock moves backwards.
				long loadInterval;
				do {
					loadInterval = System.currentTimeMillis() - loadStartTime;
					Thread.yield();
				} while (loadInterval >= 0L && loadInterval < 100L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		((MIDlet) SanGuo.midlet).notifyDestroyed();
	}

	/**
	 * Replaces only bits 0 to 7; 255 & state turns a negative byte back into 0 to 255 before the
	 * shift. Like every setter it sets repaintRequested, so the first paint after a change draws
	 * nothing unless forcePaint is set.
	 */
	public static void setMainState(byte state) {
		repaintRequested = true;
		prevState = packedState;
		packedState &= ~(255 << 0);
		packedState |= ((255 & state) << 0);
	}

	/**
	 * Records the current sub and third states into the prev fields before replacing bits 8 to 15.
	 */
	public static void setSubState(byte state) {
		repaintRequested = true;
		prevState = packedState;
		prevSubState = getSubState();
		prevThirdState = getThirdState();
		packedState &= ~(255 << 8);
		packedState |= ((255 & state) << 8);
	}

	/**
	 * Replaces bits 16 to 23, recording the previous sub and third states first.
	 */
	public static void setThirdState(byte state) {
		repaintRequested = true;
		prevState = packedState;
		prevSubState = getSubState();
		prevThirdState = getThirdState();
		packedState &= ~(255 << 16);
		packedState |= ((255 & state) << 16);
	}

	/**
	 * The main state comes from prevState's low byte, while sub and third come from fields
	 * setMainState never updates. Each argument is read before its setter overwrites the prev
	 * fields, so the three restores do not disturb one another; e.g. after the menu at main 1
	 * calls setMainState(23), restoring returns to main 1.
	 */
	private static void restorePreviousState() {
		repaintRequested = true;
		setMainState((byte) prevState);
		setSubState((byte) prevSubState);
		setThirdState((byte) prevThirdState);
	}

	private static int getMainState() {
		return (packedState >> 0) & 255;
	}

	public static int getSubState() {
		return (packedState >> 8) & 255;
	}

	public static int getThirdState() {
		return (packedState >> 16) & 255;
	}

	/**
	 * Returns one page of glyphs from the GameOver script page 1, which loadMenuAssets loads.
	 */
	public static short[] getLordNameGlyphs(int index) {
		return gameOverSprite2.glyphs[index];
	}

	private static void updateFrame() {
		// Music is left alone while paused, because handlePauseInput stops both players there.
		if (getMainState() != 19) {
			try {
				// When both players report STARTED at once, the menu music is stopped first.
				if (menuMusic != null && gameMusic != null) {
					if (menuMusic.getState() == Player.STARTED
							&& gameMusic.getState() == Player.STARTED) {
						menuMusic.stop();
					}
				}
				// Menu-like states play menu music and stop the game music; every other state
				// plays the game music; nothing starts while musicOn is false.
				if (getMainState() == 7
						|| getMainState() == 15
						|| getMainState() == 12
						|| getMainState() == 11
						|| getMainState() == 4
						|| getMainState() == 1
						|| getMainState() == 10
						|| getMainState() == 16
						|| getMainState() == 20) {
					// 菜单类界面播放菜单音乐
					if (menuMusic != null && musicOn) {
						if (menuMusic.getState() != Player.STARTED)
							menuMusic.start();
						if (gameMusic != null)
							gameMusic.stop();
					}
				} else {
					// 游戏中播放游戏音乐
					if (gameMusic != null && musicOn) {
						if (gameMusic.getState() != Player.STARTED) {
							gameMusic.start();
						}
						menuMusic.stop();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Edges are computed once per frame before any handler runs, so every handler in this
		// frame sees the same pressed mask.
		updateKeyState();
		++tickCounter;
		// States 7 and 15 draw their notices here during the update and have no case in
		// drawCurrentScreen.
		switch (getMainState()) {
		case 0:
			handleSplash();
			break;
		case 1:
			handleMainMenu();
			break;
		case 2:
			// Brawl mode loads its own asset set; the tutorial and the campaign share
			// loadBattleAssets.
			if (battleStarted) {
				loadBrawlAssets();
			} else {
				loadBattleAssets();
			}
			break;
		case 3:
			// Runs on every frame until the loader switches to state 6; releaseMenuAssets only
			// frees what is still set, so repeating it is harmless, and pageFrame is reset so the
			// map background is drawn again after loading.
			releaseMenuAssets();
			if (battleMode) {
				loadTutorialAssets();
			} else {
				loadMapAssets();
			}
			pageFrame = 0;
			break;
		case 4:
			// Battle assets are freed one step per frame first; the menu loader starts only when
			// the release reports it is done, and since both share loadStep, the release resets it
			// to 0 beforehand.
			if (!releaseBattleAssets()) {
				loadMenuAssets();
			}
			break;
		case 5:
			handleGame();
			break;
		case 6:
			if (battleMode) {
				handleTutorial();
				break;
			}
			// On the campaign map the fee counts are reloaded on every frame, so purchases made on
			// the fee screen take effect at once.
			fullPackPending = true;
			loadFeeRecord();
			handleMapTurn();
			break;
		case 7:
			drawTutorialNotice();
			break;
		case 8:
			startGameOver();
			break;
		case 9:
			handleGameOver();
			break;
		case 10:
			handleHelpInput();
			break;
		case 11:
			handleAboutInput();
			break;
		case 12:
			handleMenuIntro();
			break;
		case 13:
			handleSoundPrompt();
			break;
		case 14:
			// Resuming a level-1 save loads map then battle assets. Both loaders return true at
			// step 8 with loadStep at 9; resetting loadStep here means their step 9, which would
			// switch state on its own, never runs on this path.
			switch (resumeLoadStep) {
			case 0:
				if (loadMapAssets()) {
					loadStep = 0;
					resumeLoadStep++;
				}
				break;
			case 1:
				if (loadBattleAssets()) {
					loadStep = 0;
					resumeLoadStep++;
				}
				break;
			case 2:
				loadingImage.update(true);
				setMainState((byte) 5);
				setSubState((byte) 0);
				resumeLoadStep = 0;
				break;
			default:
				break;
			}
			break;
		case 15:
			drawUnifyNotice();
			break;
		case 16:
			handleExitConfirm();
			break;
		case 17:
			handlePromoInput();
			break;
		case 18:
			openGameCenter();
			break;
		case 19:
			handlePauseInput();
			break;
		case 20:
			handleReturnConfirm();
			break;
		case 21:
			handleFeeSend();
			break;
		case 22:
			handleNoWarriorInput();
			break;
		case 23:
			handleExitPrompt();
			break;
		default:
			break;
		}
	}

	private static void handleExitPrompt() {
		// Left soft goes to state 18, which opens the game center URL and exits; right soft
		// returns to where the prompt was opened.
		if (isKeyPressed(65536)) {
			setMainState((byte) 18);
		}

		if (isKeyPressed(131072)) {
			restorePreviousState();
		}
	}

	private static void drawExitPrompt(Graphics g) {
		// Clears the full screen with colour 1 before drawing the question and the two soft-key
		// labels.
		g.setClip(0, 0, 240, 320);
		g.setColor(1);
		g.fillRect(0, 0, 240, 320);
		PlayerSeat.drawWrappedText(30,
				"你是否要退出游戏并进入QQ游戏中心？", 120, 160);
		drawTextCentered("是", 0, 16777215, 20, 290, 17);
		drawTextCentered("否", 0, 16777215, 220, 290, 17);
	}

	private static void drawCurrentScreen(Graphics g) {
		// After a state change the first paint only clears the flag, so the new state's draw first
		// runs after its update handler has run once.
		if (repaintRequested && !forcePaint) {
			repaintRequested = false;
			return;
		}

		switch (getMainState()) {
		case 0:
			drawSplash(g);
			break;
		case 1:
			drawMenuScreen(g);
			break;
		case 2:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			loadingImage.paint(g, 120, 160);
			break;
		case 3:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			loadingImage.paint(g, 120, 160);
			break;
		case 4:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			if (loadingImage != null)
				loadingImage.paint(g, 120, 160);
			break;
		case 5:
			drawGame(g);
			break;
		case 6:
			if (battleMode) {
				drawTutorial(g);
				break;
			}
			drawMapScreen(g);
			break;
		// Draws nothing, because startGameOver switches to state 9 during the same update.
		case 8:
			break;
		case 9:
			drawGameOver(g);
			break;
		case 10:
			drawCreditsScroll();
			break;
		case 11:
			drawCreditsStatic();
			break;
		case 12:
			drawMenuIntro(g);
			break;
		case 13:
			drawSoundPrompt(g);
			break;
		case 14:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			loadingImage.paint(g, 120, 160);
			break;
		case 16:
			drawExitConfirm(g);
			break;
		case 17:
			drawPromo();
			break;
		case 18:
			drawVisitConfirm();
			break;
		case 19:
			drawPausedScreen();
			break;
		case 20:
			drawReturnConfirm(g);
			break;
		case 21:
			drawFeeStatus();
			break;
		case 22:
			drawNoWarrior(g);
			break;
		case 23:
			drawExitPrompt(g);
			break;
		default:
			break;
		}
	}

	private static void handleNoWarriorInput() {
		// Any new key press returns to the warrior-select substate of the map.
		if (isKeyJustPressed()) {
			setMainState((byte) 6);
			setSubState((byte) 3);
		}
	}

	private static void drawNoWarrior(Graphics g) {
		juanzhouImage2.drawFrame(g, 120, 160, 5);
		drawTextCentered("该武将未开启", 0, 16777215, 120, 180, 17);
	}

	private static void handleReturnConfirm() {
		// Up, down, left and right all move the cursor with wrap-around over two items. Yes (item
		// 0) goes back to the main menu through state 4, which frees battle assets first; No and
		// the right soft key restore the in-game menu at sub state 7 with partyMenu as its list.
		menuItems = twoItems;
		if (isKeyPressed(1) || isKeyPressed(64) || isKeyPressed(4)
				|| isKeyPressed(256)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = menuItems.length - 1;
			}
		}
		if (isKeyPressed(2) || isKeyPressed(4096) || isKeyPressed(8)
				|| isKeyPressed(1024)) {
			menuCursor++;
			if (menuCursor >= menuItems.length) {
				menuCursor = 0;
			}
		}
		if (isKeyPressed(262144) || isKeyPressed(512) || isKeyPressed(65536)) {
			switch (menuItems[menuCursor]) {
			case 0:
				bidFlagsCleared = 0;
				releaseBattleAssets();
				setMainState((byte) 4);
				menuItems = allItems;
				return;
			case 1:
				showPartyMenu = false;
				showLoadMenu = false;
				restorePreviousState();
				menuItems = partyMenu;
				setSubState((byte) 7);
				break;
			default:
				break;
			}
			return;
		}
		if (isKeyPressed(131072)) {
			restorePreviousState();
			menuItems = partyMenu;
			setSubState((byte) 7);
		}
	}

	private static void drawReturnConfirm(Graphics g) {
		fillRectColor(g, 13996606, 32, 164, 170, 65);
		g.setClip(0, 0, 240, 320);
		kuangImage.drawFrame(g, 120, 260, 70);
		drawTextCentered("确定返回？", 0, 16777215, 125, 163, 17);
		drawTextCentered("是", 0, 16777215, 118, 185, 17);
		drawTextCentered("否", 0, 16777215, 118, 205, 17);
		// The cursor marker sits at y 190 next to yes and at y 210 next to no.
		if (menuCursor == 0) {
			juanzhouImage.drawAndAdvance(g, 120, 190);
			return;
		}
		juanzhouImage.drawAndAdvance(g, 120, 210);
	}

	private static void handlePauseInput() {
		// Runs on every paused frame, so both players are stopped again and again while paused.
		try {
			if (menuMusic != null)
				menuMusic.stop();
			if (gameMusic != null)
				gameMusic.stop();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
		// Right soft resumes: it writes stateBeforeHide into the low byte without touching
		// prevState, sets the flags that make the map background and warrior list redraw, and for
		// the map restores the sub state paint last saw.
		if (isKeyPressed(131072)) {
			pendingState = 0;
			introShown = true;
			pageFrame = 0;
			showMainMenu = false;
			showSubMenu = false;
			showSaveMenu = false;
			showPartyMenu = false;
			showHelpMenu = false;
			showRecordMenu = false;
			showOptionMenu = false;
			showInfoMenu = false;
			showConfirmMenu = false;
			showSoundMenu = false;
			showLoadMenu = false;
			// Clears the screen so no paused text remains beneath screens that redraw only in
			// part.
			fillRectColor(screenGraphics, 0, 0, 0, 240, 320);
			repaintRequested = true;
			packedState &= ~0xff;
			packedState |= 0xff & stateBeforeHide;
			if (getMainState() == 6) {
				setSubState((byte) lastPaintState);
			}
		}
	}

	private static void drawPausedScreen() {
		fillRectColor(screenGraphics, 0, 0, 0, 240, 320);
		drawTextCentered("游戏已暂停...", 0, 16777215, 120, 160, 17);
		drawTextCentered("返回", 16777215, 0, 221, 299, 17);
	}

	private static void handleExitConfirm() {
		// Yes (item 0) moves on to the promotion screen in state 17; No restores the previous
		// state with the main menu items.
		menuItems = twoItems;
		juanzhouImage.setAnimation(10);
		if (isKeyPressed(1) || isKeyPressed(64) || isKeyPressed(4)
				|| isKeyPressed(256)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = menuItems.length - 1;
			}
		}
		if (isKeyPressed(2) || isKeyPressed(4096) || isKeyPressed(8)
				|| isKeyPressed(1024)) {
			menuCursor++;
			if (menuCursor >= menuItems.length) {
				menuCursor = 0;
			}
		}
		if (isKeyPressed(262144) || isKeyPressed(512) || isKeyPressed(65536)) {
			switch (menuItems[menuCursor]) {
			case 0:
				setMainState((byte) 17);
				return;
			case 1:
				restorePreviousState();
				menuItems = allItems;
				break;
			default:
				break;
			}
		}
	}

	private static void drawExitConfirm(Graphics g) {
		fillRectColor(g, 13996606, 32, 164, 170, 65);
		g.setClip(0, 0, 240, 320);
		kuangImage.drawFrame(g, 120, 260, 70);
		drawTextCentered("确定退出？", 0, 16777215, 125, 163, 17);
		drawTextCentered("是", 0, 16777215, 118, 185, 17);
		drawTextCentered("否", 0, 16777215, 118, 205, 17);
		if (menuCursor == 0) {
			juanzhouImage.drawAndAdvance(g, 120, 190);
			return;
		}
		juanzhouImage.drawAndAdvance(g, 120, 210);
	}

	private static void handlePromoInput() {
		// Left and right cycle the three promotions with wrap-around.
		if (isKeyPressed(4) || isKeyPressed(256)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 2;
			}
		}
		if (isKeyPressed(8) || isKeyPressed(1024)) {
			menuCursor++;
			if (menuCursor >= 3) {
				menuCursor = 0;
			}
		}
		// The URL comes from loadMenuAssets; a missing app property leaves null here.
		urlBuffer = tjUrls[menuCursor];
		// Left soft opens the selected URL with platformRequest and exits whether or not the
		// request throws.
		if (isKeyPressed(65536)) {
			try {
				((MIDlet) SanGuo.midlet).platformRequest(urlBuffer);
				((MIDlet) SanGuo.midlet).notifyDestroyed();
			} catch (Exception ex) {
				((MIDlet) SanGuo.midlet).notifyDestroyed();
			}
		}
		if (isKeyPressed(131072)) {
			// Right soft ends the frame loop and exits without opening anything.
			stopped = true;
			((MIDlet) SanGuo.midlet).notifyDestroyed();
		}
	}

	private static void drawPromo() {
		fillRectColor(screenGraphics, 0, 0, 0, 240, 320);
		drawTextCentered("确定", 16777215, 0, 19, 299, 17);
		drawTextCentered("退出", 16777215, 0, 221, 299, 17);
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER, as everywhere in this class, so the image
		// hangs from the top centre and its height places the text below it.
		screenGraphics.drawImage(bgImages[menuCursor], 120, 0, 17);
		PlayerSeat.drawWrappedText(20, promoTexts[menuCursor], 120,
				bgImages[menuCursor].getHeight() + 10);
	}

	private static void openGameCenter() {
		// Reads the GameCenterUrl app property, requests it from the platform and exits either
		// way.
		urlBuffer = ((MIDlet) SanGuo.midlet).getAppProperty("GameCenterUrl");
		try {
			((MIDlet) SanGuo.midlet).platformRequest(urlBuffer);
			((MIDlet) SanGuo.midlet).notifyDestroyed();
		} catch (Exception ex) {
			((MIDlet) SanGuo.midlet).notifyDestroyed();
		}
	}

	private static void drawVisitConfirm() {
		fillRectColor(screenGraphics, 0, 0, 0, 240, 320);
		drawTextCentered("确定", 16777215, 0, 19, 299, 17);
		drawTextCentered("返回", 16777215, 0, 221, 299, 17);
		drawTextCentered("你确定要访问", 16777215, 0, 120, 140, 17);
		drawTextCentered("游戏频道并退", 16777215, 0, 120, 161, 17);
		drawTextCentered("出游戏吗？", 16777215, 0, 120, 182, 17);
	}

	/**
	 * Called on every frame of state 10, so the text is re-split and scrolled by 4 pixels each
	 * time.
	 */
	private static void drawCreditsScroll() {
		screenGraphics.setColor(13996606);
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.fillRect(0, 0, 240, 320);
		kuangImage.drawFrame(screenGraphics, 125, 170, 41);
		kuangImage.drawFrame(screenGraphics, 120, 310, 42);
		kuangImage.drawFrame(screenGraphics, 215, 310, 44);
		kuangImage.drawFrame(screenGraphics, 95, 20, 43);
		kuangImage.drawFrame(screenGraphics, 120, 20, 45);
		// 按框的宽度把简介切成若干行
		int textWidth = kuangImage.getFrameWidth(41) - 30;
		int charsPerLine = textWidth / GameData.charWidth;
		int lineCount;
		if (storyText.length() % charsPerLine == 0) {
			lineCount = storyText.length() / charsPerLine;
		} else {
			lineCount = storyText.length() / charsPerLine + 1;
		}
		String[] lines = new String[lineCount];
		int start = 0;
		int end = charsPerLine;
		for (int i = 0; i < lineCount; i++) {
			if (end > storyText.length()) {
				end = storyText.length();
			}
			lines[i] = storyText.substring(start, end);
			start += charsPerLine;
			end += charsPerLine;
		}
		screenGraphics.setFont(GameData.font);
		// Info lines are 18 pixels apart starting at y = 320 - scrollOffset, clipped to the band
		// from y 60 to 260.
		for (int i = 0; i < infoLines.length; i++) {
			drawOutlinedText(infoLines[i], 0, 16777215, 0, 60, 240, 200, 120,
					320 - scrollOffset + 18 * i, 17);
		}
		// The story appears once scrollOffset passes 200, placed 200 pixels below the info block;
		// the loop runs to lines.length inclusive because index 0 draws the heading.
		if (scrollOffset > 200) {
			for (int i = 0; i <= lines.length; i++) {
				if (i == 0) {
					drawOutlinedText("游戏简介", 0, 16777215, 0, 60, 240, 200,
							120, 320 - scrollOffset + 200, 17);
				} else {
					drawOutlinedText(lines[i - 1], 0, 16777215, 0, 60, 240,
							200, 120, 320 - scrollOffset + 18 * i + 200, 17);
				}
			}
		}
		scrollOffset += 4;
		if (scrollOffset > 1000) {
			scrollOffset = 70;
		}
	}

	/**
	 * Static variant of the credits: no scrolling, with 22 pixels between lines.
	 */
	private static void drawCreditsStatic() {
		screenGraphics.setColor(13996606);
		screenGraphics.fillRect(0, 0, 240, 320);
		kuangImage.drawFrame(screenGraphics, 125, 170, 41);
		kuangImage.drawFrame(screenGraphics, 120, 310, 42);
		kuangImage.drawFrame(screenGraphics, 215, 310, 44);
		kuangImage.drawFrame(screenGraphics, 95, 20, 43);
		kuangImage.drawFrame(screenGraphics, 120, 20, 46);
		screenGraphics.setFont(GameData.font);
		for (int i = 0; i < infoLines.length; i++) {
			drawTextCentered(infoLines[i], 0, 16777215, 120, 60 + 22 * i, 17);
		}
	}

	private static void handleHelpInput() {
		// Right soft returns to whatever opened help (the main menu or the in-game menu),
		// resetting the scroll; the menu flags are cleared only for sub states 1, 3 and 7.
		if (isKeyPressed(131072)) {
			scrollOffset = 70;
			if (getSubState() == 1 || getSubState() == 3 || getSubState() == 7) {
				showMainMenu = false;
				showSubMenu = false;
				showSaveMenu = false;
				showPartyMenu = false;
				showHelpMenu = false;
				showRecordMenu = false;
				showOptionMenu = false;
				showInfoMenu = false;
				showConfirmMenu = false;
				showSoundMenu = false;
				showLoadMenu = false;
			}
			restorePreviousState();
		}
	}

	private static void handleAboutInput() {
		// Right soft returns to the main menu list.
		if (isKeyPressed(131072)) {
			setMainState((byte) 1);
			setSubState((byte) 2);
		}
	}

	private static void drawTutorialNotice() {
		// Drawn during the update; any new key press returns to the main menu.
		juanzhouImage2.drawFrame(screenGraphics, 120, 128, 19);
		screenGraphics.setColor(0);
		drawTextCentered("请先完成教学模式", 0, 16777215, 120, 160, 17);
		if (isKeyJustPressed()) {
			setMainState((byte) 1);
		}
	}

	private static void drawUnifyNotice() {
		juanzhouImage2.drawFrame(screenGraphics, 120, 128, 19);
		screenGraphics.setColor(0);
		drawTextCentered("请先完成统一全国模式", 0, 16777215, 120, 160, 17);
		if (isKeyJustPressed()) {
			setMainState((byte) 1);
		}
	}

	private static void handleMainMenu() {
		switch (getSubState()) {
		case 1:
			// Sub state 1 is the lord choice; skillPanelShown follows juanzhouImage2.update, so
			// the skill panel appears only once that animation reports true.
			difficultyImage.update(false);
			skillPanelShown = juanzhouImage2.update(false);
			// Left steps the choice up and right steps it down, both wrapping over 0 to 2; the
			// skill page follows, and both animations restart, which hides the panel again.
			if (isKeyPressed(4) || isKeyPressed(256)) {
				difficulty = (byte) ((difficulty + 1) % 3);
				lordSkillSprite.pageIndex = difficulty;
				skillPanelShown = false;
				difficultyImage.setAction(0 + difficulty * 2, true);
				juanzhouImage2.setAction(0, true);
			}
			if (isKeyPressed(8) || isKeyPressed(1024)) {
				if (difficulty == 0) {
					difficulty = 2;
				} else {
					// For 1 or 2 this gives 0 or 1; 0 is handled by the wrap branch above.
					difficulty = (byte) ((difficulty - 1) % 3);
				}
				lordSkillSprite.pageIndex = difficulty;
				difficultyImage.setAction(0 + difficulty * 2, true);
				juanzhouImage2.setAction(0, true);
				skillPanelShown = false;
			}
			// Right soft returns to the main list with the cursor on item 1 once the tutorial is
			// done, else item 0.
			if (isKeyPressed(131072)) {
				menuItems = allItems;
				menuSubCursor = tutorialDone ? 1 : 0;
				menuFrame.setAction(coverIntroPlayed ? menuSubCursor : 14, true);
				setMainState((byte) 1);
				setSubState((byte) 2);
				setThirdState((byte) 1);
			}
			if (!isKeyPressed(262144) && !isKeyPressed(512)
					&& !isKeyPressed(65536)) {
				break;
			}
			// Choice 0 is always playable; the others need SaveData.tutorialState[1] == 1,
			// otherwise sub 8 shows hintText. The choice becomes chapterIndex and difficulty
			// resets to 0 before slot selection in sub 4.
			SaveData.loadTutorial();
			if (difficulty != 0) {
				if (SaveData.tutorialState[1] == 1) {
					chapterIndex = difficulty;
					difficulty = 0;
					setSubState((byte) 4);
					return;
				}
				setSubState((byte) 8);
				return;
			}
			chapterIndex = difficulty;
			difficulty = 0;
			setSubState((byte) 4);
			return;
		case 2:
			switch (getThirdState()) {
			// Third state 0 sets the cursor action once, on item 1 after the tutorial and
			// otherwise on the current item, then moves to the list in third state 1.
			case 0:
				if (!tutorialDone) {
					coverIntroPlayed = true;
					menuFrame.setAction(menuSubCursor, true);
				} else {
					coverIntroPlayed = true;
					menuFrame.setAction(1, true);
					menuSubCursor = 1;
				}
				setThirdState((byte) 1);
				return;
			case 1:
				menuFrame.update(true);
				// Up and left move back and down and right move forward, wrapping over menuItems;
				// the frame action is the item code itself.
				if (isKeyPressed(1) || isKeyPressed(64) || isKeyPressed(4)
						|| isKeyPressed(256)) {
					menuSubCursor--;
					if (menuSubCursor < 0) {
						menuSubCursor = menuItems.length - 1;
					}
					menuFrame.setAction(menuItems[menuSubCursor], true);
				}
				if (isKeyPressed(2) || isKeyPressed(4096) || isKeyPressed(8)
						|| isKeyPressed(1024)) {
					menuSubCursor++;
					if (menuSubCursor >= menuItems.length) {
						menuSubCursor = 0;
					}
					menuFrame.setAction(menuItems[menuSubCursor], true);
				}
				if (isKeyPressed(262144) || isKeyPressed(512)
						|| isKeyPressed(65536)) {
					switch (menuItems[menuSubCursor]) {
					// Tutorial: battleMode makes state 3 load the tutorial assets instead of the
					// map.
					case 0:
						battleMode = true;
						tutorialHintShown = false;
						feeDone = false;
						chapterIndex = 0;
						setMainState((byte) 3);
						break;
					// Campaign needs the finished tutorial; it opens the new/continue submenu,
					// with continue only when a save exists.
					case 1:
						if (tutorialDone) {
							battleMode = false;
							menuSubCursor = 0;
							menuItems = hasPlayerSave ? nineEleven : tenItem;
							menuFrame.setAction(hasPlayerSave ? 9 : 10, true);
							break;
						}
						setMainState((byte) 7);
						break;
					// Brawl needs the finished tutorial and item 0 bought (sent count equal to
					// required count); otherwise state 15 asks for the campaign first.
					case 2:
						loadFeeRecord();
						if (tutorialDone) {
							if (feeSentCounts[0] == feeRequiredCounts[0]) {
								releaseMenuAssets();
								setMainState((byte) 2);
								battleStarted = true;
								battleMode = false;
								break;
							}
							setMainState((byte) 15);
							break;
						}
						setMainState((byte) 7);
						break;
					case 3:
						startUpload(10);
						break;
					case 4:
						startUpload(12);
						break;
					// Opens the sound submenu with the cursor already on the current setting.
					case 5:
						menuItems = twelveThirteen;
						menuFrame.setAction(musicOn ? 12 : 13, true);
						menuSubCursor = musicOn ? 0 : 1;
						break;
					case 6:
						setMainState((byte) 10);
						break;
					case 7:
						setMainState((byte) 23);
						break;
					case 8:
						setMainState((byte) 16);
						juanzhouImage = new Animator("/juanzhou1");
						break;
					// Both new-game entries restart the story and go to the lord choice.
					case 9:
					case 10:
						firstRun = true;
						setSubState((byte) 1);
						break;
					case 11: {
						// 列出已有存档的槽位
						int count = 0;
						// Two passes: the first counts used slots, the second lists them in
						// ascending order, and the first used slot becomes the selection.
						for (int i = 0; i < 3; i++) {
							if (SaveData.isSlotUsed(i)) {
								count++;
							}
						}
						availableIds = new int[count];
						int pos = 0;
						for (int i = 0; i < 3; i++) {
							if (SaveData.isSlotUsed(i)) {
								availableIds[pos++] = i;
							}
						}
						selectedRank = 0;
						selectedSlot = (byte) availableIds[0];
						setSubState((byte) 7);
						break;
					}
					case 12:
					case 13:
						// Item 12 turns music on and 13 turns it off; either returns to the main
						// list.
						musicOn = menuItems[menuSubCursor] == 12;
						if (musicOn) {
							try {
								menuMusic.start();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							try {
								menuMusic.stop();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						menuFrame.setAction(tutorialDone ? 1 : 0, true);
						menuSubCursor = tutorialDone ? 1 : 0;
						menuItems = allItems;
						break;
					default:
						break;
					}
				}
				// Right soft inside a submenu returns to the main list; on a main menu item it
				// does nothing.
				if (isKeyPressed(131072)) {
					switch (menuItems[menuSubCursor]) {
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						menuItems = allItems;
						menuSubCursor = tutorialDone ? 1 : 0;
						menuFrame.setAction(menuSubCursor, true);
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
			return;
		case 3:
			menuFrame.update(true);
			// Sub 3 runs SaveData dialog 0 until it reports done, then shows the main list.
			if (SaveData.runDialog(0)) {
				setSubState((byte) 2);
				return;
			}
			break;
		case 4:
			// Sub 4 picks a slot for a new game, clamped to 0..2; an occupied slot asks for
			// overwrite in sub 5, an empty one is saved at once and sub 6 follows.
			if (isKeyPressed(1) || isKeyPressed(64)) {
				selectedSlot = (byte) (selectedSlot - 1 < 0 ? 0 : selectedSlot - 1);
			}
			if (isKeyPressed(2) || isKeyPressed(4096)) {
				selectedSlot = (byte) (selectedSlot + 1 >= 3 ? 2 : selectedSlot + 1);
			}
			if (isKeyPressed(65536) || isKeyPressed(512) || isKeyPressed(262144)) {
				if (SaveData.isSlotUsed(selectedSlot)) {
					setSubState((byte) 5);
				} else {
					SaveData.setSlot(selectedSlot);
					SaveData.saveSlot(0);
					setSubState((byte) 6);
				}
			}
			if (isKeyPressed(131072)) {
				selectedSlot = 0;
				setSubState((byte) 1);
				return;
			}
			break;
		case 5:
			SaveData.runDialog(3);
			if (isKeyPressed(65536) || isKeyPressed(512) || isKeyPressed(262144)) {
				SaveData.setSlot(selectedSlot);
				SaveData.saveSlot(0);
				setSubState((byte) 6);
			}
			if (isKeyPressed(131072)) {
				restorePreviousState();
				return;
			}
			break;
		case 6:
			// Once dialog 1 finishes, the map is loaded with rebuildCities set, so every city list
			// is rebuilt from the city table.
			if (SaveData.runDialog(1)) {
				setMainState((byte) 3);
				PlayerSeat.rebuildCities = true;
			}
			break;
		case 7:
			// Sub 7 loads a save: the rank is clamped within availableIds and selectedSlot follows
			// it.
			if (isKeyPressed(1) || isKeyPressed(64)) {
				selectedRank = (byte) (selectedRank - 1 < 0 ? 0 : selectedRank - 1);
				selectedSlot = (byte) availableIds[selectedRank];
			}
			if (isKeyPressed(2) || isKeyPressed(4096)) {
				selectedRank = (byte) (selectedRank + 1 >= availableIds.length ? availableIds.length - 1
						: selectedRank + 1);
				selectedSlot = (byte) availableIds[selectedRank];
			}
			if (isKeyPressed(65536) || isKeyPressed(512) || isKeyPressed(262144)) {
				SaveData.setSlot(selectedSlot);
				SaveData.restoreSlot();
				// The saved level picks the entry point: 0 and 2 load the map, 1 resumes a battle
				// through state 14, and 3 shows the ending through state 8.
				switch (SaveData.getSlotLevel()) {
				case 0:
					setMainState((byte) 3);
					break;
				case 1:
					resumeLoadStep = 0;
					setMainState((byte) 14);
					break;
				case 2:
					setMainState((byte) 3);
					break;
				case 3:
					setMainState((byte) 8);
					break;
				default:
					break;
				}
			}
			if (isKeyPressed(131072)) {
				selectedSlot = 0;
				selectedRank = 0;
				restorePreviousState();
				return;
			}
			break;
		case 8:
			// Sub 8 only shows hintText; confirming returns to the lord choice.
			if (!isKeyPressed(262144) && !isKeyPressed(512)) {
				break;
			}
			restorePreviousState();
			return;
		default:
			break;
		}
	}

	/**
	 * A negative frame index skips that side; the frames are anchored at the bottom corners of the
	 * 240 by 320 screen.
	 */
	public static void drawSoftKeys(Graphics g, int left, int right) {
		if (left >= 0) {
			kuangImage.drawFrame(g, 0, 320, left);
		}
		if (right >= 0) {
			kuangImage.drawFrame(g, 240, 320, right);
		}
	}

	/** 先用描边色在八个方向各画一次，再用文字色画在中间 */
	private static void drawOutlinedText(String text, int color,
			int outlineColor, int clipX, int clipY, int clipW, int clipH,
			int x, int y, int anchor) {
		// The clip set here stays on the Graphics after return, so callers that draw later must
		// set their own clip.
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		screenGraphics.setColor(outlineColor);
		screenGraphics.setFont(GameData.font);
		screenGraphics.drawString(text, x + 1, y + 1, anchor);
		screenGraphics.drawString(text, x + 1, y - 1, anchor);
		screenGraphics.drawString(text, x - 1, y + 1, anchor);
		screenGraphics.drawString(text, x - 1, y - 1, anchor);
		screenGraphics.drawString(text, x + 1, y, anchor);
		screenGraphics.drawString(text, x - 1, y, anchor);
		screenGraphics.drawString(text, x, y + 1, anchor);
		screenGraphics.drawString(text, x, y - 1, anchor);
		screenGraphics.setColor(color);
		screenGraphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws with the full-screen clip; with anchor 17 the text is centred on x with its top at y.
	 */
	static void drawTextCentered(String text, int color, int outlineColor,
			int x, int y, int anchor) {
		drawOutlinedText(text, color, outlineColor, 0, 0, 240, 320, x, y, anchor);
	}

	private static void drawMenuScreen(Graphics g) {
		switch (getSubState()) {
		case 1:
			// Frame 10 + difficulty is drawn at GameData.lordCursorPos of the current choice to
			// mark it.
			difficultyImage.drawFrame(g, 120, 160, 0);
			difficultyImage.drawFrame(g, GameData.lordCursorPos[difficulty][0],
					GameData.lordCursorPos[difficulty][1], 10 + difficulty);
			juanzhouImage2.paint(g, 120, 320);
			juanzhouImage2.drawFrame(g, 240, 320, 24);
			if (skillPanelShown) {
				lordSkillSprite.drawVisible(g);
				return;
			}
			break;
		case 2:
			menuFrame.paint(g, 120, 160);
			return;
		case 3:
			menuFrame.paint(g, 120, 160);
			SaveData.drawDialog(g);
			return;
		case 4:
		case 7:
			menuFrame.paint(g, 120, 160);
			menuKuang.drawFrame(g, 125, 140, 47);
			// Slot rows are 79 pixels apart; the highlight frame moves by selectedSlot rows, and a
			// used slot shows its lord and city count.
			menuKuang.drawFrame(g, 125, 140 + selectedSlot * 79, 53);
			for (int i = 0; i < 3; i++) {
				if (SaveData.isSlotUsed(i)) {
					drawTextCentered("君主："
							+ GameData.lordNames[SaveData.getSlotLord(i)], 0,
							16777215, 120, 60 + i * 79, 17);
					drawTextCentered("拥有" + SaveData.getSlotCount(i) + "座城池",
							0, 16777215, 120, 80 + i * 79, 17);
				} else {
					drawTextCentered("存档 (空)", 0, 16777215, 120, 70 + i * 79, 17);
				}
			}
			break;
		case 5:
			menuFrame.paint(g, 120, 160);
			SaveData.drawDialog(g);
			return;
		case 6:
			menuFrame.paint(g, 120, 160);
			SaveData.drawDialog(g);
			break;
		case 8: {
			juanzhouImage2.paint(g, 120, 320);
			// The hint is placed 20 pixels below the top of the scroll frame, which is anchored at
			// the screen bottom.
			int height = juanzhouImage2.getFrameHeight(5);
			PlayerSeat.drawFramedText(kuangImage, 41, 15, hintText, 120,
					320 - height + 20);
			return;
		}
		default:
			break;
		}
	}

	private static void handleSplash() {
		// Startup chain: sub 4 starts the splash, sub 3 waits for it to finish, sub 2 creates the
		// loading animation, sub 0 runs initSplashAssets until it returns true, and sub 1 frees
		// the splash and opens the sound prompt.
		if (loadingImage != null) {
			loadingImage.update(true);
		}
		switch (getSubState()) {
		case 0:
			if (initSplashAssets()) {
				setSubState((byte) 1);
				return;
			}
			break;
		case 1:
			// The splash is freed and the state changed in the same update, so drawSplash never
			// sees it null.
			if (splashImage != null) {
				splashImage.release();
				splashImage = null;
			}
			setMainState((byte) 13);
			break;
		case 2:
			initLoading();
			setSubState((byte) 0);
			return;
		case 3:
			if (splashImage.finished) {
				setSubState((byte) 2);
				return;
			}
			break;
		case 4:
			splashImage.setAnimation(0);
			setSubState((byte) 3);
			return;
		default:
			break;
		}
	}

	private static void drawSplash(Graphics g) {
		g.setColor(16777215);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		splashImage.drawAndAdvance(g, 120, 160);
	}

	private static void handleGame() {
		// Effects advance on every game frame whatever the sub state.
		BattleScene.updateEffects();
		// Normal order is sub 0 reset, 1 deal, 6 build hands, then 2 bidding with third state 0;
		// 3, 4, 7 and 8 are entered by the battle, result and menu code.
		switch (getSubState()) {
		case 0:
			BattleScene.resetBattle();
			setSubState((byte) 1);
			break;
		case 1:
			if (battleMode) {
				BattleScene.dealCards();
			} else {
				// Campaign deals through dealCards with lordTalkShown set while item 0 is not
				// bought and either feeSentCounts[2] <= 1 or the slot does not own 11 cities;
				// otherwise it deals to the seats.
				loadFeeRecord();
				if (!battleStarted) {
					if (feeSentCounts[0] != feeRequiredCounts[0]
							&& (feeSentCounts[2] <= 1 || SaveData.getSlotCount(selectedSlot) != 11)) {
						lordTalkShown = true;
						BattleScene.dealCards();
					} else {
						BattleScene.dealToPlayers(playerWarlords);
					}
				} else {
					BattleScene.dealToPlayers(playerWarlords);
				}
			}
			setSubState((byte) 6);
			break;
		case 2:
			BattleScene.updateBidding();
			break;
		case 3:
			BattleScene.updateBattle();
			break;
		case 4:
			if (battleStarted) {
				BattleScene.updateBrawlResult();
				break;
			}
			skipTalk = false;
			BattleScene.updateCampaignResult();
			break;
		case 6:
			BattleScene.buildAllHands();
			setSubState((byte) 2);
			setThirdState((byte) 0);
			break;
		case 7:
			handleGameMenu();
			break;
		case 8:
			handleRoundResult();
			break;
		default:
			break;
		}
		// The title updates after every sub state, including one just switched to.
		BattleScene.updateTitle();
	}

	private static void drawGame(Graphics g) {
		switch (getSubState()) {
		case 0:
			// Sub states 0 and 5 draw nothing.
			return;
		case 1:
		case 3:
		case 6:
			BattleScene.renderTable(g);
			return;
		case 2:
			BattleScene.renderBidding(g);
			return;
		case 4:
			if (battleStarted) {
				BattleScene.renderBrawlResult();
				return;
			}
			BattleScene.renderCampaignResult(g);
			return;
		case 5:
			return;
		case 7:
			drawGameMenu(g);
			break;
		case 8:
			drawRoundResult(g);
			return;
		default:
			break;
		}
	}

	private static void handleRoundResult() {
		// Clears the battle selection on each frame of the round result.
		BattleScene.selectedType = -1;
		for (int i = 2; i >= 1; i--) {
			playerWarlords[i].isAnimDone();
		}
		// Key '0' (mask 16) skips the wait by setting the delay to -1.
		if (isKeyPressed(16)) {
			PlayerSeat.resultDelay = -1;
		}
		// Post-decrement tests the old value: from 20 the checks see 20 down to 0 and fail, so the
		// switch happens on the 22nd frame, or at once after the skip key.
		if (PlayerSeat.resultDelay-- < 0) {
			if (getThirdState() != 3) {
				BattleScene.titleImage.release();
				BattleScene.titleImage = null;
			}
			// The statistics animation is loaded only once and reused for later rounds.
			if (BattleScene.effectSprite == null) {
				BattleScene.effectSprite = GameUtil.loadAnimator("/shenglitongji",
						BattleScene.effectSprite, BattleScene.spriteLoader);
			}
			setSubState((byte) 4);
			for (int i = 1; i < 3; i++) {
				playerWarlords[i].sprite.setAction(0, true);
			}
			PlayerSeat.resultDelay = 20;
		}
	}

	private static void drawRoundResult(Graphics g) {
		BattleScene.renderBackgroundPieces(g);
		// A random seat, 1 or 2, is chosen on each drawn frame.
		BattleScene.selectedSlot = GameUtil.nextBoolean() ? 1 : 2;
		for (int i = 1; i < 3; i++) {
			playerWarlords[i].drawSeatSprite(g);
		}
	}

	private static void handleGameMenu() {
		juanzhouFrame.update(true);
		// Left or right on the sound item flips its code between 5 and 6 in partyMenu and starts
		// or stops the game music to match.
		if (isKeyPressed(4) || isKeyPressed(256) || isKeyPressed(8)
				|| isKeyPressed(1024)) {
			// 左右键切换声音开关
			if (partyMenu[partyCursor] == 5) {
				partyMenu[partyCursor] = 6;
				musicOn = false;
				try {
					menuMusic.stop();
					gameMusic.stop();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (partyMenu[partyCursor] == 6) {
				partyMenu[partyCursor] = 5;
				musicOn = true;
				try {
					menuMusic.stop();
					gameMusic.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			juanzhouFrame.setAction(partyMenu[partyCursor], true);
		}
		// Up stops at the first item and down at the last; there is no wrap-around here.
		if (isKeyPressed(1) || isKeyPressed(64)) {
			partyCursor--;
			if (partyCursor <= 0) {
				partyCursor = 0;
			}
			juanzhouFrame.setAction(partyMenu[partyCursor], true);
			return;
		}
		if (isKeyPressed(2) || isKeyPressed(4096)) {
			partyCursor++;
			if (partyCursor == partyMenu.length) {
				partyCursor = partyMenu.length - 1;
			}
			juanzhouFrame.setAction(partyMenu[partyCursor], true);
			return;
		}
		// Confirm: 4 resumes the game, 5 and 6 do nothing, 8 opens help and 9 opens the
		// return-to-menu confirmation with the save flag cleared.
		if (isKeyPressed(262144) || isKeyPressed(512) || isKeyPressed(65536)) {
			switch (partyMenu[partyCursor]) {
			case 4:
				showMainMenu = false;
				showSubMenu = false;
				showSaveMenu = false;
				showPartyMenu = false;
				showHelpMenu = false;
				showRecordMenu = false;
				showOptionMenu = false;
				showInfoMenu = false;
				showConfirmMenu = false;
				showSoundMenu = false;
				showLoadMenu = false;
				restorePreviousState();
				return;
			case 5:
				return;
			case 6:
				return;
			case 8:
				setMainState((byte) 10);
				return;
			case 9:
				juanzhouImage.setAnimation(10);
				setMainState((byte) 20);
				SaveData.saved = false;
				return;
			default:
				return;
			}
		}
		// Right soft closes the menu and restores the game state it interrupted.
		if (isKeyPressed(131072)) {
			showMainMenu = false;
			showSubMenu = false;
			showSaveMenu = false;
			showPartyMenu = false;
			showHelpMenu = false;
			showRecordMenu = false;
			showOptionMenu = false;
			showInfoMenu = false;
			showConfirmMenu = false;
			showSoundMenu = false;
			showLoadMenu = false;
			restorePreviousState();
		}
	}

	private static void drawGameMenu(Graphics g) {
		BattleScene.renderBackgroundPieces(g);
		juanzhouFrame.paint(g, 120, 100);
		drawSoftKeys(g, 6, 7);
	}

	private static void handleFeeSend() {
		// feeIndex selects the item; its required count is read once for the whole frame.
		int index = feeIndex;
		byte required = feeRequiredCounts[index];
		switch (feeStep) {
		case 0:
			if (isKeyPressed(65536)) {
				// Item 0 needs two presses of the left soft key: the first moves confirmStep from
				// 1 to 2, which changes the prompt text, and the second starts sending.
				if (feeIndex == 0) {
					// 全部关卡需要确认两次
					if (confirmStep == 1) {
						confirmStep++;
						return;
					}
					if (confirmStep == 2) {
						feeStep = 1;
						return;
					}
					break;
				}
				feeStep = 1;
				return;
			}
			// Right soft cancels: the counts are saved, the confirmation step resets, and the
			// previous state is restored whatever the item.
			if (isKeyPressed(131072)) {
				confirmStep = 1;
				pageFrame = 0;
				feeStep = 0;
				introShown = false;
				showMainMenu = false;
				showSubMenu = false;
				showSaveMenu = false;
				showPartyMenu = false;
				showHelpMenu = false;
				showRecordMenu = false;
				showOptionMenu = false;
				showInfoMenu = false;
				showConfirmMenu = false;
				showSoundMenu = false;
				showLoadMenu = false;
				saveFeeRecord();
				if (feeIndex != 1 && feeIndex != 2) {
					showMainMenu = false;
					showSubMenu = false;
					showSaveMenu = false;
					showPartyMenu = false;
					showHelpMenu = false;
					showRecordMenu = false;
					showOptionMenu = false;
					showInfoMenu = false;
					showConfirmMenu = false;
					showSoundMenu = false;
					showLoadMenu = false;
					restorePreviousState();
					return;
				}
				restorePreviousState();
				return;
			}
			break;
		case 1:
			// Fee mode 1 takes both payload and number from getDoFeeCode; otherwise requestSMS(2)
			// supplies the code and number, and the payload joins the SDK's channel, term and user
			// values with feeCodes[index].
			if (smsSdk.getFeeMode() == 1) {
				smsPayload = smsSdk.getDoFeeCode(feeRequired[index], 91)[0];
				smsUrl = "sms://" + smsSdk.getDoFeeCode(feeRequired[index], 91)[1];
			} else {
				smsCodes = smsSdk.requestSMS(2);
				smsPayload = smsCodes[0] + " 143 009 Z600 "
						+ smsSdk.getChannelFirst() + " "
						+ smsSdk.getChannelSecond() + " "
						+ smsSdk.getInterChannel() + " " + smsSdk.getTerm()
						+ " " + smsSdk.getQQ() + feeCodes[index];
				smsUrl = "sms://" + smsCodes[1];
			}
			// Building and sending happen on two separate frames, so the sending text is painted
			// before the send begins.
			feeStep = 2;
			return;
		case 2:
			try {
				// The send runs on the game loop thread, so frames stop until
				// MessageConnection.send returns.
				MessageConnection connection = (MessageConnection) Connector.open(smsUrl);
				TextMessage message = (TextMessage) connection.newMessage("text");
				message.setPayloadText(smsPayload);
				connection.send(message);
				connection.close();
				feeSentCounts[index]++;
				// Each send adds one to the item's count; once it reaches the required count the
				// success step follows, otherwise the prompt shows the remaining count. The counts
				// are saved every time.
				if (feeSentCounts[index] >= required) {
					feeStep = 3;
				} else {
					feeStep = 0;
				}
				saveFeeRecord();
				return;
			} catch (NumberFormatException ex) {
				feeSentCounts[index]++;
				if (feeSentCounts[index] >= required) {
					feeStep = 3;
				} else {
					feeStep = 0;
				}
				saveFeeRecord();
				return;
			} catch (Exception ex) {
				errorLog = errorLog + ex.getMessage() + ex.toString();
				feeStep = 4;
				saveFeeRecord();
				return;
			}
		case 3:
			if (isKeyPressed(131072)) {
				pendingState = 0;
				showMainMenu = false;
				showSubMenu = false;
				showSaveMenu = false;
				showPartyMenu = false;
				showHelpMenu = false;
				showRecordMenu = false;
				showOptionMenu = false;
				showInfoMenu = false;
				showConfirmMenu = false;
				showSoundMenu = false;
				showLoadMenu = false;
				// After buying item 0 on the campaign map, the game enters main state 5 directly;
				// other cases restore the previous state.
				if (feeIndex == 0) {
					if (fullPackPending) {
						setMainState((byte) 5);
					} else {
						restorePreviousState();
					}
				} else {
					restorePreviousState();
				}
				feeStep = 0;
				return;
			}
			break;
		case 4:
			// Right soft closes the failure message and returns to the previous state.
			if (isKeyPressed(131072)) {
				pendingState = 0;
				showMainMenu = false;
				showSubMenu = false;
				showSaveMenu = false;
				showPartyMenu = false;
				showHelpMenu = false;
				showRecordMenu = false;
				showOptionMenu = false;
				showInfoMenu = false;
				showConfirmMenu = false;
				showSoundMenu = false;
				showLoadMenu = false;
				restorePreviousState();
				feeStep = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Type 0 draws the frame only, type 1 adds a return label and type 2 adds yes and no labels.
	 */
	static void drawDialogFrame(int type) {
		switch (type) {
		case 0:
			kuangImage.drawFrame(screenGraphics, 125, 170, 41);
			return;
		case 1:
			kuangImage.drawFrame(screenGraphics, 125, 170, 41);
			drawTextCentered("返回", 0, 16777215, 195, 270, 17);
			break;
		case 2:
			kuangImage.drawFrame(screenGraphics, 125, 170, 41);
			drawTextCentered("是", 0, 16777215, 30, 270, 17);
			drawTextCentered("否", 0, 16777215, 210, 270, 17);
			return;
		default:
			break;
		}
	}

	private static void drawFeeStatus() {
		int index = feeIndex;
		byte sent = feeSentCounts[index];
		byte required = feeRequiredCounts[index];
		switch (feeStep) {
		case 0:
			drawDialogFrame(2);
			if (feeIndex == 0) {
				PlayerSeat.drawFramedText(kuangImage, 41, 20,
						confirmStep == 1 ? feeTextsFull[0] : feeTextsFull[1],
						120, 70);
			} else {
				PlayerSeat.drawFramedText(kuangImage, 41, 20,
						feeTextsShort[index], 120, 70);
			}
			// Shows sent and remaining counts; with 1 required and 0 sent it reads 0 sent and 1
			// more needed.
			drawTextCentered("已发送" + sent + "条,需再发送" + (required - sent)
					+ "条", 0, 16777215, 120, 240, 17);
			return;
		case 1:
		case 2:
			drawDialogFrame(0);
			drawTextCentered("发送中，请稍后...........", 0, 16777215, 120, 160, 17);
			return;
		case 3:
			drawDialogFrame(1);
			drawTextCentered("发送成功，按右软键返回", 0, 16777215, 120, 160, 17);
			return;
		case 4:
			drawDialogFrame(1);
			drawTextCentered("发送失败，按右软键返回", 0, 16777215, 120, 160, 17);
			break;
		default:
			break;
		}
	}

	/**
	 * Overwrites record 1 with the three counts and sets SaveData.saved only when that succeeds;
	 * errors are printed, and the method returns true either way.
	 */
	static boolean saveFeeRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("smsData", true);
			store.setRecord(1, feeSentCounts, 0, feeSentCounts.length);
			store.closeRecordStore();
			SaveData.saved = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Reads record 1 into feeSentCounts; if the store has no record 1 yet, the exception is
	 * printed and the counts keep their current values.
	 */
	static void loadFeeRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("smsData", true);
			store.getRecord(1, feeSentCounts, 0);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void handleSoundPrompt() {
		// Left soft turns music on and right soft leaves it off; both go to state 4, which loads
		// the menu.
		if (isKeyPressed(65536)) {
			musicOn = true;
			setMainState((byte) 4);
			return;
		}
		if (isKeyPressed(131072)) {
			musicOn = false;
			setMainState((byte) 4);
		}
	}

	private static void drawSoundPrompt(Graphics g) {
		// The current colour is saved and restored around the black clear.
		int color = g.getColor();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(color);
		drawTextCentered("是否开启声音？", 0, 16777215, 120, 160, 17);
		drawTextCentered("是", 16777215, 0, 19, 299, 17);
		drawTextCentered("否", 16777215, 0, 221, 299, 17);
	}

	private static void handleMenuIntro() {
		// When the cover intro reports finished, the main list opens on the current cursor item.
		if (menuFrame.update(false)) {
			setMainState((byte) 1);
			setSubState((byte) 2);
			setThirdState((byte) 1);
			menuFrame.setAction(menuSubCursor, true);
			coverIntroPlayed = true;
		}
	}

	private static void drawMenuIntro(Graphics g) {
		menuFrame.paint(g, 120, 160);
	}

	private static void handleTutorial() {
		// Sub 0 types the opening dialog; subs 1 and 2 each present one tutorial warrior through
		// third states 0 (type the text), 1 (wait for its sprite) and 2 (wait for key 5 or the
		// select key); after the second, both slots are freed and the battle loads.
		switch (getSubState()) {
		case 0:
			if (jiaoxueSkillSprite.updateTyping(false, null)) {
				setSubState((byte) 1);
				setThirdState((byte) 0);
				return;
			}
			break;
		case 1:
			switch (getThirdState()) {
			case 0:
				if (warriorShowSprite1.updateTyping(false, null)) {
					setThirdState((byte) 1);
				}
				break;
			case 1:
				if (warriorSlots[0].isSpriteDone()) {
					setThirdState((byte) 2);
				}
				break;
			case 2:
				PageRenderer.nextIcon.update(true);
				if (!isKeyPressed(512) && !isKeyPressed(262144)) {
					break;
				}
				setSubState((byte) 2);
				setThirdState((byte) 0);
				break;
			default:
				break;
			}
			return;
		case 2:
			switch (getThirdState()) {
			case 0:
				if (warriorShowSprite2.updateTyping(false, null)) {
					setThirdState((byte) 1);
					return;
				}
				break;
			case 1:
				if (warriorSlots[1].isSpriteDone()) {
					setThirdState((byte) 2);
					return;
				}
				break;
			case 2:
				PageRenderer.nextIcon.update(true);
				if (!isKeyPressed(512) && !isKeyPressed(262144)) {
					break;
				}
				warriorSlots[0] = null;
				warriorSlots[1] = null;
				setMainState((byte) 2);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private static void handleMapTurn() {
		switch (getSubState()) {
		case 0: {
			// A speaker below 3 is a seat: its sprite animates, and the typing uses the glyphs of
			// the name of that seat's last city.
			byte speaker = battleSprite.getSpeaker();
			short[] voice = null;
			boolean talking = false;
			if (speaker < 3) {
				playerWarlords[speaker].tickSprite();
				voice = commonSprite.glyphs[((CityObject) playerWarlords[speaker].cities
						.lastElement()).nameIndex];
				talking = true;
			}
			// The dialog ends when typing reports done, then sub 5 checks for new warriors.
			if (battleSprite != null && !battleSprite.updateTyping(talking, voice)) {
				break;
			}
			setSubState((byte) 5);
			return;
		}
		case 1:
			switch (getThirdState()) {
			case 0:
				if (warriorShowSprites == null) {
					setThirdState((byte) 2);
					return;
				}
				// Third state 0 types the introduction text, 1 waits for the warrior's sprite, 2
				// waits for confirm and marks the entry shown.
				if (warriorShowSprites[selectedWarriorIndex].updateTyping(false, null)) {
					setThirdState((byte) 1);
					return;
				}
				break;
			case 1:
				// Maps the warrior id to its row: with a warriorIdBase of 5 for the lord, id 7 is
				// row 2.
				if (warriorSlots[warriorSlotIds[selectedWarriorIndex]
						- GameData.warriorIdBase[playerWarlords[0].lord]].isSpriteDone()) {
					setThirdState((byte) 2);
					return;
				}
				break;
			case 2:
				PageRenderer.nextIcon.update(true);
				if (!isKeyPressed(512) && !isKeyPressed(262144)) {
					break;
				}
				setSubState((byte) 5);
				warriorSlotIds[selectedWarriorIndex] = -1;
				break;
			default:
				break;
			}
			return;
		case 2:
			// waitTicks grows only on blink frames drawn in sub 2, so this waits for 12 such
			// frames before the summary in sub 4.
			if (waitTicks == 12) {
				waitTicks = 0;
				setSubState((byte) 4);
				return;
			}
			break;
		case 3: {
			warriorSelectImage.update(true);
			// The warrior-select screen always refers to fee item 1.
			feeIndex = 1;
			if (SaveData.getSlotCount(selectedSlot) != 11
					&& feeSentCounts[0] != feeRequiredCounts[0]
					&& isKeyJustPressed()) {
				zhangFeiOpened = true;
			}
			if (feeSentCounts[feeIndex] == feeRequiredCounts[feeIndex]) {
				warriorPackOwned = true;
			}
			if (isKeyPressed(2) || isKeyPressed(4096)) {
				introShown = false;
				// Down moves the cursor inside the window until it reaches the last visible row,
				// then slides the window. With 6 warriors and 5 rows, cursor 4 at base 0 becomes
				// cursor 5 at base 1.
				if (scrollTop - scrollBase + 1 < (visibleRows < playerWarlords[0].warriorCount ? visibleRows
						: playerWarlords[0].warriorCount)) {
					scrollTop++;
				} else if (scrollBase + visibleRows + 1 <= playerWarlords[0].warriorCount) {
					scrollBase++;
					scrollTop++;
				}
			}
			if (isKeyPressed(1) || isKeyPressed(64)) {
				introShown = false;
				// Up mirrors down: the cursor moves within the window, then the window slides
				// back, stopping at row 0.
				if (scrollTop - scrollBase - 1 >= 0) {
					scrollTop--;
				} else if (scrollBase - 1 >= 0) {
					scrollTop--;
					scrollBase--;
				}
			}
			if (!isKeyPressed(262144) && !isKeyPressed(512)) {
				break;
			}
			// Confirm toggles the row: a warrior already in a group is removed; otherwise it goes
			// into the first free group of seat 0.
			introShown = false;
			// 已选中的武将再按一次取消，否则放入空位
			boolean removed = false;
			boolean allChosen = true;
			int freeSlot = -1;
			for (int i = 0; i < 2; i++) {
				if (playerWarlords[0].groups[i] == null) {
					if (freeSlot == -1) {
						freeSlot = i;
					}
				} else if (playerWarlords[0].groups[i].sameType(warriorSlots[scrollTop])) {
					warriorSlots[scrollTop].highlighted = false;
					playerWarlords[0].groups[i] = null;
					removed = true;
					break;
				}
			}
			if (!removed && freeSlot != -1) {
				// Only the first 3 rows, or 2 when the slot owns 11 cities, are free; later rows
				// need item 1 bought, else state 22 (item 0 unpaid too) or the fee screen 21
				// opens.
				if (scrollTop > (SaveData.getSlotCount(selectedSlot) != 11 ? 3 : 2) - 1) {
					if (feeSentCounts[feeIndex] != feeRequiredCounts[feeIndex]) {
						if (feeSentCounts[0] != feeRequiredCounts[0]) {
							setMainState((byte) 22);
						} else {
							setMainState((byte) 21);
						}
					} else {
						playerWarlords[0].groups[freeSlot] = warriorSlots[scrollTop];
						warriorSlots[scrollTop].highlighted = true;
					}
				} else {
					playerWarlords[0].groups[freeSlot] = warriorSlots[scrollTop];
					warriorSlots[scrollTop].highlighted = true;
				}
			}
			// When both groups are filled the selection ends and the scroll resets for the next
			// visit.
			for (int i = 0; i < 2; i++) {
				if (playerWarlords[0].groups[i] == null) {
					allChosen = false;
					break;
				}
			}
			if (allChosen) {
				setSubState((byte) 2);
				scrollTop = 0;
				scrollBase = 0;
				return;
			}
			break;
		}
		case 4:
			// After 20 frames any key copies each seat's last city value into its score and starts
			// the battle load.
			if (waitTicks >= 20) {
				if (isKeyJustPressed()) {
					for (int i = 0; i < 3; i++) {
						playerWarlords[i].score = (short) ((CityObject) playerWarlords[i].cities
								.lastElement()).value;
					}
					setMainState((byte) 2);
					waitTicks = 0;
					return;
				}
				break;
			}
			waitTicks++;
			break;
		case 5:
			// Finds the first warrior still to introduce and restarts its sprite; sub 1 shows it
			// and returns here, so each one is shown once.
			selectedWarriorIndex = -1;
			for (int i = 0; i < warriorSlotIds.length; i++) {
				if (warriorSlotIds[i] != -1) {
					selectedWarriorIndex = i;
					warriorSlots[warriorSlotIds[selectedWarriorIndex]
							- GameData.warriorIdBase[playerWarlords[0].lord]].restartSprite();
					break;
				}
			}
			// 有新得到的武将时先展示它（子状态 1），展示完回到这里
			if (selectedWarriorIndex != -1) {
				setSubState((byte) 1);
				setThirdState((byte) 0);
				return;
			}
			// More than two warriors lead to a choice through sub 6; otherwise all are put into
			// the groups directly.
			if (playerWarlords[0].warriorCount > 2) {
				setSubState((byte) 6);
				return;
			}
			for (int i = 0; i < playerWarlords[0].warriorCount; i++) {
				playerWarlords[0].groups[i] = warriorSlots[i];
			}
			setSubState((byte) 2);
			return;
		case 6:
			if (isKeyJustPressed()) {
				setSubState((byte) 3);
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void drawTutorial(Graphics g) {
		mapImage.drawFrame(g, 120, 160, 0);
		switch (getSubState()) {
		case 0: {
			byte speaker = jiaoxueSkillSprite.getSpeaker();
			// Frame speaker - 10 shows the speaking figure.
			jiaoxueImage.drawFrame(g, 115, 260, speaker - 10);
			jiaoxueSkillSprite.paintDialog(g, true);
			return;
		}
		case 1:
			switch (getThirdState()) {
			case 0:
				jiaoxueImage.drawFrame(g, 120, 260, 2);
				warriorShowSprite1.paintDialog(g, false);
				return;
			case 1:
				jiaoxueImage.drawFrame(g, 120, 260, 2);
				warriorSlots[0].drawCard(g, 100, 150);
				warriorShowSprite1.paintDialog(g, false);
				return;
			case 2:
				jiaoxueImage.drawFrame(g, 120, 260, 2);
				warriorShowSprite1.paintDialog(g, false);
				PageRenderer.nextIcon.paint(g, 195, 297);
				break;
			default:
				break;
			}
			return;
		case 2:
			switch (getThirdState()) {
			case 0:
				jiaoxueImage.drawFrame(g, 120, 260, 3);
				warriorShowSprite2.paintDialog(g, false);
				return;
			case 1:
				jiaoxueImage.drawFrame(g, 120, 260, 3);
				warriorSlots[1].drawCard(g, 100, 150);
				warriorShowSprite2.paintDialog(g, false);
				return;
			case 2:
				jiaoxueImage.drawFrame(g, 120, 260, 3);
				warriorShowSprite2.paintDialog(g, false);
				PageRenderer.nextIcon.paint(g, 195, 297);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	private static void drawMapScreen(Graphics g) {
		// In sub 3 the background is drawn only once per visit, so later frames draw over the
		// previous picture.
		if (getSubState() == 3) {
			if (pageFrame == 0) {
				mapImage.drawFrame(g, 120, 160, 0);
				pageFrame++;
			}
		} else {
			mapImage.drawFrame(g, 120, 160, 0);
		}
		switch (getSubState()) {
		case 0: {
			for (int i = 0; i < 3; i++) {
				int size = playerWarlords[i].cities.size();
				for (int j = 0; j < size; j++) {
					CityObject city = (CityObject) playerWarlords[i].cities.elementAt(j);
					mapImage.drawFrame(g, city.x, city.y, 34 + i);
				}
			}
			duihuaImage.drawFrame(g, 120, 320, 0);
			battleSprite.paintDialog(g, true);
			byte speaker;
			if ((speaker = battleSprite.getSpeaker()) < 3) {
				playerWarlords[speaker].drawSprite(g);
				return;
			}
			break;
		}
		case 1:
			for (int i = 0; i < 3; i++) {
				int size = playerWarlords[i].cities.size();
				for (int j = 0; j < size; j++) {
					CityObject city = (CityObject) playerWarlords[i].cities.elementAt(j);
					mapImage.drawFrame(g, city.x, city.y, 34 + i);
				}
			}
			duihuaImage.drawFrame(g, 120, 320, 0);
			switch (getThirdState()) {
			case 0:
				warriorShowSprites[selectedWarriorIndex].paintDialog(g, false);
				return;
			case 1:
				for (int i = 0; i < 3; i++) {
					int size = playerWarlords[i].cities.size();
					for (int j = 0; j < size; j++) {
						CityObject city = (CityObject) playerWarlords[i].cities.elementAt(j);
						mapImage.drawFrame(g, city.x, city.y, 34 + i);
					}
				}
				duihuaImage.drawFrame(g, 120, 320, 0);
				warriorSlots[warriorSlotIds[selectedWarriorIndex]
						- GameData.warriorIdBase[playerWarlords[0].lord]].drawCard(g, 100, 150);
				warriorShowSprites[selectedWarriorIndex].paintDialog(g, false);
				return;
			case 2:
				if (warriorShowSprites[selectedWarriorIndex] != null) {
					warriorShowSprites[selectedWarriorIndex].paintDialog(g, false);
				}
				PageRenderer.nextIcon.paint(g, 195, 297);
				break;
			default:
				break;
			}
			return;
		case 2: {
			// 每家最后占领的城池闪烁显示
			boolean blinking = false;
			// For every seat with more than one city, its last city blinks, shown while
			// tickCounter / 3 is even; waitTicks counts only frames where something was drawn
			// blinking.
			for (int i = 0; i < 3; i++) {
				int size = playerWarlords[i].cities.size();
				for (int j = 0; j < size; j++) {
					CityObject city = (CityObject) playerWarlords[i].cities.elementAt(j);
					mapImage.drawFrame(g, city.x, city.y, 34 + i);
					if (j == size - 1 && tickCounter / 3 % 2 == 0 && size != 1) {
						blinking = true;
						kuangImage.drawFrame(g, city.x, city.y + 17, 8);
						city.paint(g, city.x - 12, city.y + 30);
					}
				}
			}
			if (blinking) {
				waitTicks++;
				return;
			}
			break;
		}
		case 3:
			if (sceneLoaded == 0) {
				for (int i = 0; i < 3; i++) {
					int size = playerWarlords[i].cities.size();
					for (int j = 0; j < size; j++) {
						CityObject city = (CityObject) playerWarlords[i].cities.elementAt(j);
						mapImage.drawFrame(g, city.x, city.y, 34 + i);
					}
				}
				sceneLoaded++;
			}
			// The list is redrawn once after each key that changed it, or once when pendingState
			// is 0; otherwise nothing is drawn in this part.
			if (introShown) {
				if (pendingState == 0) {
					warriorSelectImage.drawFrame(g, 120, 0, 67);
					// At most visibleRows rows from scrollBase; rows at or beyond warriorCount are
					// drawn locked, so chapter 1 shows its sixth warrior locked.
					int last = Math.min(scrollBase + visibleRows, warriorSlots.length);
					for (int row = scrollBase; row < last; row++) {
						if (row == scrollTop) {
							warriorSlots[row].drawSprite(g, 68, 100);
							warriorSelectImage.drawFrame(g, 135, 45 + (row - scrollBase) * 22, 66);
							warriorSlots[row].drawLabel(g, 20, 175);
						}
						if (row < playerWarlords[0].warriorCount) {
							warriorSlots[row].paintName(g, 140, 45 + (row - scrollBase) * 22);
						} else {
							Skill.drawLockedSlot(g, 140, 45 + (row - scrollBase) * 22);
						}
					}
					if (scrollBase + visibleRows < playerWarlords[0].warriorCount) {
						warriorSelectImage.paint(g, 190, 145);
					}
					pendingState++;
				}
			} else {
				warriorSelectImage.drawFrame(g, 120, 0, 67);
				int last = Math.min(scrollBase + visibleRows, warriorSlots.length);
				for (int row = scrollBase; row < last; row++) {
					if (row == scrollTop) {
						warriorSlots[row].drawSprite(g, 68, 100);
						warriorSelectImage.drawFrame(g, 135, 45 + (row - scrollBase) * 22, 66);
						warriorSlots[row].drawLabel(g, 20, 175);
					}
					if (row < playerWarlords[0].warriorCount) {
						warriorSlots[row].paintName(g, 140, 45 + (row - scrollBase) * 22);
					} else {
						Skill.drawLockedSlot(g, 140, 45 + (row - scrollBase) * 22);
					}
				}
				if (scrollBase + visibleRows < playerWarlords[0].warriorCount) {
					warriorSelectImage.paint(g, 190, 145);
				}
				introShown = true;
			}
			// The unlock overlay shows while item 0 is unpaid and the slot does not own 11 cities,
			// until a key sets zhangFeiOpened.
			if (SaveData.getSlotCount(selectedSlot) != 11
					&& feeSentCounts[0] != feeRequiredCounts[0] && !zhangFeiOpened) {
				juanzhouImage2.drawFrame(g, 120, 160, 5);
				drawTextCentered("张飞已开启", 0, 16777215, 120, 180, 17);
				return;
			}
			break;
		case 4:
			for (int i = 0; i < 3; i++) {
				int size = playerWarlords[i].cities.size();
				for (int j = 0; j < size; j++) {
					CityObject city = (CityObject) playerWarlords[i].cities.elementAt(j);
					mapImage.drawFrame(g, city.x, city.y, 34 + i);
				}
			}
			mapImage.drawFrame(g, 120, 160, 38);
			for (int i = 0; i < 3; i++) {
				CityObject city;
				// The summary for each seat depends on the value of its last city: 20, 30, 40 and
				// 0 each use their own frames and offsets.
				if ((city = (CityObject) playerWarlords[i].cities.lastElement()).value == 20) {
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 50,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 44, 40 + city.owner);
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 20,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 44, 43);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 6,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 54, city.labelFrame);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 50,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 54, 33);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 60,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 54, 31);
				} else if (city.value == 30) {
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 50,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 44, 40 + city.owner);
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 20,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 42, 44);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 6,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 52, city.labelFrame);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 50,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 52, 34);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 60,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 52, 31);
				} else if (city.value == 40) {
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 50,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 47, 40 + city.owner);
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 20,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 47, 45);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 6,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 57, city.labelFrame);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 50,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 57, 35);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 60,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 57, 31);
				} else if (city.value == 0) {
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 50,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 47, 40 + city.owner);
					mapImage.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] - 20,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 47, 43);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 6,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 57, city.labelFrame);
					BattleScene.digitFont.drawFrame(g, GameData.mapSummaryPos[playerWarlords[i].lord][0] + 60,
							GameData.mapSummaryPos[playerWarlords[i].lord][3] + 57, 31);
				}
			}
			// The continue prompt appears after 20 frames and blinks every 5 ticks.
			if (waitTicks >= 20 && tickCounter / 5 % 2 == 0) {
				mapImage.drawFrame(g, 120, 320, 39);
			}
			break;
		case 6: {
			for (int i = 0; i < 3; i++) {
				int size = playerWarlords[i].cities.size();
				for (int j = 0; j < size; j++) {
					CityObject city = (CityObject) playerWarlords[i].cities.elementAt(j);
					mapImage.drawFrame(g, city.x, city.y, 34 + i);
				}
			}
			warriorSelectImage.drawFrame(g, 120, 0, 67);
			int last = Math.min(scrollBase + visibleRows, warriorSlots.length);
			for (int row = scrollBase; row < last; row++) {
				if (row == scrollTop) {
					warriorSlots[row].drawSprite(g, 68, 100);
					warriorSelectImage.drawFrame(g, 135, 45 + (row - scrollBase) * 22, 66);
					warriorSlots[row].drawLabel(g, 20, 175);
				}
				if (row < playerWarlords[0].warriorCount) {
					warriorSlots[row].paintName(g, 140, 45 + (row - scrollBase) * 22);
				} else {
					Skill.drawLockedSlot(g, 140, 45 + (row - scrollBase) * 22);
				}
			}
			if (scrollBase + visibleRows < playerWarlords[0].warriorCount) {
				warriorSelectImage.paint(g, 190, 145);
			}
			// Sub 6 shows the list with a prompt to choose two warriors; handleMapTurn goes on to
			// sub 3 after a key.
			juanzhouImage2.drawFrame(g, 120, 80, 5);
			PlayerSeat.drawFramedText(juanzhouImage2, 5, 15, "请选择两个武将开始游戏", 120, 100);
			return;
		}
		default:
			break;
		}
	}

	private static void initStorySprites() {
		battleSprite = new PageRenderer();
		// A new run uses the opening script (column 3, page 0); later runs pick the win or loss
		// column with a random page from 0 to 2.
		if (firstRun) {
			firstRun = false;
			battleSprite.load(GameData.lordScriptPaths[chapterIndex][3], 0);
		} else if (humanSideWon) {
			battleSprite.load(GameData.lordScriptPaths[chapterIndex][0], GameUtil.nextNonNegativeInt() % 3);
		} else {
			battleSprite.load(GameData.lordScriptPaths[chapterIndex][1], GameUtil.nextNonNegativeInt() % 3);
		}
		battleSprite.setLayout(4, 14, 20, 230);
		if (warriorShowSprites == null) {
			warriorShowSprites = new PageRenderer[2];
		}
		// One introduction page per warrior id still to be shown.
		for (int i = 0; i < warriorSlotIds.length; i++) {
			if (warriorSlotIds[i] != -1) {
				warriorShowSprites[i] = new PageRenderer();
				warriorShowSprites[i].load("/warrors_show.bin", warriorSlotIds[i]);
				warriorShowSprites[i].setLayout(4, 14, 20, 230);
			}
		}
	}

	/**
	 * Loads the tutorial dialog pages: the opening, the chapter script and the two warrior
	 * introductions.
	 */
	private static void initTutorialSprites() {
		jiaoxueSkillSprite = new PageRenderer();
		jiaoxueSkillSprite.load("/jiaoxue.bin", 1);
		jiaoxueSkillSprite.setLayout(4, 14, 72, 240);
		jiaoxueSprite = new PageRenderer();
		jiaoxueSprite.load(GameData.lordScriptPaths[chapterIndex][3], 0);
		jiaoxueSprite.setLayout(4, 14, 72, 240);
		warriorShowSprite1 = new PageRenderer();
		warriorShowSprite1.load("/warrors_show.bin", 0);
		warriorShowSprite1.setLayout(4, 14, 72, 240);
		warriorShowSprite2 = new PageRenderer();
		warriorShowSprite2.load("/warrors_show.bin", 1);
		warriorShowSprite2.setLayout(4, 14, 72, 240);
	}

	private static boolean initLoading() {
		// The loading animation that every loader advances and every loading state draws.
		loadingImage = new Animator("/load");
		loadingImage.setAction(0, true);
		return true;
	}

	private static boolean initSplashAssets() {
		// Third states run 9, 0, 1, 2, 3 and then 8, one per frame, and 8 returns true; forcePaint
		// keeps the screen painting during these steps.
		forcePaint = true;
		switch (getThirdState()) {
		case 0:
			juanzhouData = new FontSet();
			juanzhouData.load("/juanzhou1");
			juanzhouData.setIndex(0, 20);
			kuangData = new FontSet();
			kuangData.load("/kuang");
			kuangData.setIndex(0, 20);
			commonSprite = new PageRenderer();
			commonSprite.load("/common.bin", 0);
			numberImage = GameUtil.loadAnimator("/shuzi", numberImage, numberData);
			kuangImage = new Animator(-1, GameUtil.indexOfResource("/kuang"), -1, kuangData, true);
			setThirdState((byte) 1);
			break;
		case 1:
			// The stores are opened before the tutorial and slot data are read from them.
			SaveData.openStores();
			SaveData.loadTutorial();
			SaveData.loadSlots();
			hasPlayerSave = SaveData.hasAnySave();
			tutorialDone = SaveData.isTutorialDone();
			setThirdState((byte) 2);
			break;
		case 2:
			// Empty seats; loadMenuAssets fills them in its step 15.
			playerWarlords = new PlayerSeat[3];
			setThirdState((byte) 3);
			break;
		case 3:
			// Empty city objects; loadMenuAssets initialises them from GameData.cityTable in its
			// step 16.
			cityObjects = new CityObject[GameData.cityTable.length];
			for (int i = GameData.cityTable.length - 1; i >= 0; i--) {
				CityObject city = new CityObject();
				cityObjects[i] = city;
			}
			setThirdState((byte) 8);
			break;
		case 8:
			return true;
		case 9:
			setThirdState((byte) 0);
			break;
		default:
			break;
		}
		return false;
	}

	/** 分步加载菜单资源，全部完成时返回 true */
	private static boolean loadMenuAssets() {
		// One step per frame so the loading animation keeps moving; it returns true only on the
		// last step, which picks the menu entry.
		loadingImage.update(true);
		switch (loadStep) {
		case 0:
			try {
				if (menuMusic == null) {
					menuMusic = Manager.createPlayer("".getClass()
							.getResourceAsStream("/MenuBG.mid"), "audio/midi");
					menuMusic.setLoopCount(-1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			loadStep++;
			break;
		case 1:
			try {
				if (gameMusic == null) {
					gameMusic = Manager.createPlayer("".getClass()
							.getResourceAsStream("/GameBG.mid"), "audio/midi");
					gameMusic.setLoopCount(-1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			loadStep++;
			break;
		case 2:
			menuFrame = new Animator("/fengmian");
			loadStep++;
			break;
		case 3:
			menuKuang = new Animator("/kuang");
			loadStep++;
			break;
		case 4:
			menuItems = allItems;
			// After the tutorial the cursor starts on item 1, and the intro action 14 stands in
			// for the cursor until the cover intro has played.
			menuSubCursor = tutorialDone ? 1 : 0;
			menuFrame.setAction(coverIntroPlayed ? menuSubCursor : 14, true);
			loadStep++;
			break;
		case 5:
			difficultyImage = new Animator("/xuanzenandu");
			difficultyImage.setAction(2, true);
			loadStep++;
			break;
		case 6:
			juanzhouImage2 = new Animator("/juanzhou1");
			juanzhouImage2.setAction(0, true);
			loadStep++;
			break;
		case 7:
			skillPanelShown = false;
			battleStarted = false;
			loadStep++;
			break;
		case 8:
			lordSkillSprite = new PageRenderer();
			lordSkillSprite.load("/lordSkill.bin", 0);
			lordSkillSprite.setLayout(4, 14, 32, 240);
			lordSkillSprite.pageIndex = difficulty;
			loadStep++;
			break;
		case 9:
			lordSkill1 = new PageRenderer();
			lordSkill1.load("/lordSkill.bin", 1);
			lordSkill1.setLayout(4, 14, 42, 245);
			loadStep++;
			break;
		case 10:
			lordSkill2 = new PageRenderer();
			lordSkill2.load("/lordSkill.bin", 2);
			lordSkill2.setLayout(4, 14, 42, 245);
			loadStep++;
			break;
		case 11:
			lordSkill3 = new PageRenderer();
			lordSkill3.load("/lordSkill.bin", 3);
			lordSkill3.setLayout(4, 14, 42, 245);
			loadStep++;
			break;
		case 12:
			lordCallScore = new PageRenderer();
			lordCallScore.load("/LordCallScore.bin", 0);
			loadStep++;
			break;
		case 13:
			gameOverSprite2 = new PageRenderer();
			gameOverSprite2.load("/GameOver.bin", 1);
			loadStep++;
			break;
		case 14:
			try {
				// Loads three promotion images and their URLs; an IOException stops the loop and
				// leaves the rest null.
				bgImages = new Image[3];
				tjUrls = new String[3];
				for (int i = 0; i < 3; i++) {
					if (bgImages[i] == null) {
						bgImages[i] = Image.createImage("/mg" + i);
						String key = "Tj" + (i + 1) + "Url";
						tjUrls[i] = ((MIDlet) SanGuo.midlet).getAppProperty(key);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			loadStep++;
			break;
		case 15:
			for (byte seat = 0; seat < 3; seat++) {
				playerWarlords[seat] = new PlayerSeat(seat);
			}
			loadStep++;
			break;
		case 16:
			// Each city is initialised from its row of GameData.cityTable together with its own
			// index.
			for (int i = GameData.cityTable.length - 1; i >= 0; i--) {
				cityObjects[i].init((byte) GameData.cityTable[i][0], GameData.cityTable[i][1],
						GameData.cityTable[i][2], i, GameData.cityTable[i][4], GameData.cityTable[i][5]);
			}
			loadStep++;
			break;
		case 17:
			if (pianweiImage != null) {
				pianweiImage.release();
				pianweiImage = null;
			}
			if (gameOverSprite != null) {
				gameOverSprite = null;
			}
			loadStep++;
			break;
		case 18:
			if (coverIntroPlayed) {
				setMainState((byte) 1);
				// After the cover intro the menu opens on sub 1 when usePhoneRecharge is set, on
				// sub 3 when SaveData.saved, else on sub 2; before it, state 12 plays the intro.
				setSubState(usePhoneRecharge ? (byte) 1 : SaveData.saved ? (byte) 3 : (byte) 2);
				setThirdState((byte) 1);
				try {
					if (musicOn) {
						menuMusic.start();
						gameMusic.stop();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				setMainState((byte) 12);
			}
			loadStep = 0;
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Can run on every frame: each entry is freed only while it is set, but bgImages must already
	 * be allocated by loadMenuAssets.
	 */
	private static void releaseMenuAssets() {
		if (menuFrame != null) {
			menuFrame.release();
			menuFrame = null;
		}
		if (menuKuang != null) {
			menuKuang.release();
			menuKuang = null;
		}
		if (difficultyImage != null) {
			difficultyImage.release();
			difficultyImage = null;
		}
		if (lordSkillSprite != null) {
			lordSkillSprite = null;
		}
		for (int i = 0; i < bgImages.length; i++) {
			if (bgImages[i] != null) {
				bgImages[i] = null;
			}
		}
	}

	private static void releaseTutorialAssets() {
		mapImage = null;
		warriorShowSprite2 = null;
		warriorShowSprite1 = null;
		jiaoxueSprite = null;
		jiaoxueSkillSprite = null;
	}

	/**
	 * Loads the tutorial map, seats, figures, select animator, dialog pages and the two fixed
	 * warriors, one step per frame, and then enters the map state in tutorial mode.
	 */
	private static boolean loadTutorialAssets() {
		loadingImage.update(true);
		switch (loadStep) {
		case 0:
			if (mapImage == null) {
				mapImage = GameUtil.loadAnimator("/dituxiangsu", mapImage, mapImageData);
			}
			loadStep++;
			break;
		case 1:
			for (byte seat = 0; seat < 3; seat++) {
				playerWarlords[seat].setLord(GameData.turnOrder[chapterIndex][seat]);
				playerWarlords[seat].loadSprites();
				playerWarlords[seat].sprite.setAction(0, true);
			}
			loadStep++;
			break;
		case 2:
			if (jiaoxueImage == null) {
				jiaoxueImage = GameUtil.loadAnimator("/jiaoxue", jiaoxueImage, jiaoxueData);
			}
			loadStep++;
			break;
		case 3:
			if (warriorSelectImage == null) {
				warriorSelectImage = new Animator("/wujiangxuanze");
				warriorSelectImage.setAction(0, false);
				warriorSelectImage.setPosition(190, 145);
			}
			loadStep++;
			break;
		case 4:
			initTutorialSprites();
			loadStep++;
			break;
		case 5:
			warriorSlots = new Skill[2];
			warriorSlots[0] = new Skill(0, 0);
			warriorSlots[1] = new Skill(1, 0);
			loadStep++;
			break;
		case 6:
			setMainState((byte) 6);
			setSubState((byte) 0);
			loadStep = 0;
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Expects duihuaImage and mapImage to be loaded, as they are after loadMapAssets.
	 */
	private static void releaseMapAssets() {
		duihuaImage.sheet.release();
		duihuaImage = null;
		battleSprite = null;
		for (int i = 0; i < warriorSlots.length; i++) {
			if (warriorSlots[i] != null) {
				warriorSlots[i] = null;
			}
		}
		for (int i = 0; i < warriorSlotIds.length; i++) {
			if (warriorShowSprites != null) {
				warriorShowSprites = null;
			}
		}
		if (warriorSelectImage != null) {
			warriorSelectImage.release();
			warriorSelectImage = null;
		}
		mapImage.sheet.release();
		mapImage = null;
	}

	private static boolean loadMapAssets() {
		forcePaint = true;
		loadingImage.update(true);
		switch (loadStep) {
		case 0:
			releaseMenuAssets();
			if (musicOn) {
				try {
					menuMusic.stop();
					gameMusic.start();
				} catch (Exception ex) {
				}
			}
			loadStep++;
			break;
		case 1:
			// Drops the battle-only animations, then gives each seat its lord for this chapter;
			// city lists are cleared only when they are to be rebuilt.
			if (BattleScene.cardImage != null) {
				BattleScene.cardImage = null;
			}
			if (Skill.backdrop != null) {
				Skill.backdrop = null;
			}
			if (PlayerSeat.effectSprite != null) {
				PlayerSeat.effectSprite = null;
			}
			if (BattleEffects.anim != null) {
				BattleEffects.anim = null;
			}
			for (byte seat = 0; seat < 3; seat++) {
				playerWarlords[seat].setLord(GameData.turnOrder[chapterIndex][seat]);
				playerWarlords[seat].loadSprites();
				playerWarlords[seat].sprite.setAction(0, true);
				playerWarlords[seat].outOfPoints = false;
				if (PlayerSeat.rebuildCities) {
					playerWarlords[seat].cities.removeAllElements();
				}
			}
			loadStep++;
			break;
		case 2:
			if (mapImage == null) {
				mapImage = GameUtil.loadAnimator("/dituxiangsu", mapImage, mapImageData);
			}
			loadStep++;
			break;
		case 3:
			if (duihuaImage == null) {
				duihuaImage = GameUtil.loadAnimator("/duihua", duihuaImage, duihuaData);
			}
			loadStep++;
			break;
		case 4:
			if (BattleScene.digitFont == null) {
				BattleScene.digitFont = GameUtil.loadAnimator("/ziti", BattleScene.digitFont, BattleScene.fontSet);
			}
			loadStep++;
			break;
		case 5:
			setupWarriorSelect();
			loadStep++;
			// 继续执行下一步
		case 6:
			// Each city is placed at its map piece's offset plus the screen centre (120, 160);
			// when rebuilding, it is appended to the seat holding its owner lord through
			// PlayerSeat.seatOfLord.
			for (int i = GameData.cityTable.length - 1; i >= 0; i--) {
				CityObject city = cityObjects[i];
				city.setPosition(mapImage.getPieceX(GameData.cityTable[i][3], 0) + 120,
						mapImage.getPieceY(GameData.cityTable[i][3], 0) + 160);
				if (PlayerSeat.rebuildCities) {
					playerWarlords[PlayerSeat.seatOfLord[city.owner]].cities.addElement(city);
				}
			}
			loadStep++;
			break;
		case 7:
			PlayerSeat.rebuildCities = false;
			// A new run starts with the lord's two default warriors waiting to be introduced.
			if (firstRun) {
				warriorSlotIds[0] = GameData.defaultWarriors[playerWarlords[0].lord][0];
				warriorSlotIds[1] = GameData.defaultWarriors[playerWarlords[0].lord][1];
			}
			loadStep++;
			break;
		case 8:
			// Returns true with loadStep at 9; the normal path runs step 9 next frame, while the
			// resume path resets loadStep and skips it.
			initStorySprites();
			needsRefresh = true;
			loadStep++;
			return true;
		case 9:
			setMainState((byte) 6);
			setSubState((byte) 0);
			loadStep = 0;
			return true;
		default:
			break;
		}
		return false;
	}

	private static void setupWarriorSelect() {
		if (warriorSelectImage == null) {
			warriorSelectImage = new Animator("/wujiangxuanze");
		}
		warriorSelectImage.setAction(0, false);
		warriorSelectImage.setPosition(190, 145);
		int count = 0;
		// Chapter 0 has 5 warriors and chapter 2 has 4; chapter 1 builds 6 slots but unlocks only
		// 5, so its last row stays locked.
		switch (chapterIndex) {
		case 0:
			playerWarlords[0].warriorCount = 5;
			count = 5;
			break;
		case 1:
			playerWarlords[0].warriorCount = 5;
			count = 6;
			break;
		case 2:
			playerWarlords[0].warriorCount = 4;
			count = 4;
			break;
		default:
			break;
		}
		warriorSlots = new Skill[count];
		for (int i = 0; i < count; i++) {
			warriorSlots[i] = new Skill(GameData.lordWarriors[chapterIndex][i], 0);
		}
	}

	private static void startGameOver() {
		// The ending animator and script are created once and kept for repeated endings.
		if (pianweiImage == null) {
			pianweiImage = new Animator("/pianweidonghua");
		}
		if (gameOverSprite == null) {
			gameOverSprite = new PageRenderer();
			gameOverSprite.load("/GameOver.bin", 0);
		}
		pianweiImage.setAction(0, true);
		setMainState((byte) 9);
	}

	/**
	 * Brawl load: shared effects and table resources, then three seats with new PlayerSeat objects
	 * and their own images, then the game state; it does not advance the loading animation.
	 */
	private static boolean loadBrawlAssets() {
		switch (loadStep) {
		case 0:
			BattleEffects.load();
			loadStep++;
			break;
		case 1:
			BattleScene.loadResources();
			loadStep++;
			break;
		case 2:
			loadStep++;
			break;
		case 3:
			juanzhouFrame = new Animator("/juanzhou1");
			loadStep++;
			break;
		case 4:
			for (int i = 0; i < 3; i++) {
				playerWarlords[i] = new PlayerSeat((byte) i);
				playerWarlords[i].sprite = new Animator(GameData.ladyImagePaths[i]);
			}
			loadStep++;
			break;
		case 5:
			if (PlayerSeat.cursorSprite == null) {
				PlayerSeat.cursorSprite = new Animator("/kuang");
			}
			loadStep++;
			break;
		case 6:
			if (PlayerSeat.frameSprite == null) {
				PlayerSeat.frameSprite = new Animator("/kuang");
			}
			loadStep++;
			break;
		case 7:
			juanzhouImage = new Animator("/juanzhou1");
			setMainState((byte) 5);
			setSubState((byte) 0);
			loadStep++;
			loadStep = 0;
			return true;
		default:
			break;
		}
		return false;
	}

	private static boolean loadBattleAssets() {
		forcePaint = true;
		loadingImage.update(true);
		switch (loadStep) {
		case 0:
			// Frees the screen that came before: tutorial assets in tutorial mode, map assets
			// otherwise.
			if (battleMode) {
				releaseTutorialAssets();
			} else {
				releaseMapAssets();
			}
			System.gc();
			loadStep++;
			break;
		case 1:
			if (BattleScene.cardImage == null) {
				BattleScene.cardImage = new Animator("/wujiangka");
			}
			if (Skill.backdrop == null) {
				Skill.backdrop = new Animator("/warrorBG");
				Skill.backdrop.setAction(0, true);
			}
			if (PlayerSeat.effectSprite == null) {
				PlayerSeat.effectSprite = new Animator("/baozhatexiao");
			}
			juanzhouImage = new Animator("/juanzhou1");
			BattleEffects.load();
			loadStep++;
			break;
		case 2:
			BattleScene.loadResources();
			loadStep++;
			break;
		case 3:
			loadStep++;
			break;
		case 4:
			warriorSelectImage = new Animator("/wujiangxuanze");
			juanzhouFrame = new Animator("/juanzhou1");
			loadStep++;
			break;
		case 5:
			// The tutorial also loads its extra dialog pages and its two fixed warriors.
			if (battleMode) {
				warriorShowSprite1 = new PageRenderer();
				warriorShowSprite1.load("/jiaoxue.bin", 2);
				warriorShowSprite1.setLayout(4, 14, 72, 240);
				jiaoxueSprite2 = new PageRenderer();
				jiaoxueSprite2.load("/jiaoxue.bin", 5);
				jiaoxueSprite2.setLayout(4, 14, 72, 240);
				jiaoxueSprite3 = new PageRenderer();
				jiaoxueSprite3.load("/jiaoxue.bin", 6);
				jiaoxueSprite3.setLayout(4, 14, 72, 240);
			}
			loadStep++;
			break;
		case 6:
			if (battleMode) {
				warriorShowSprite2 = new PageRenderer();
				warriorShowSprite2.load("/jiaoxue.bin", 0);
				warriorShowSprite2.setLayout(4, 14, 72, 240);
			}
			loadStep++;
			break;
		case 7:
			if (battleMode) {
				playerWarlords[0].groups[0] = new Skill(0, 0);
				playerWarlords[0].groups[1] = new Skill(1, 0);
			}
			loadStep++;
			break;
		case 8:
			for (int i = 0; i < 3; i++) {
				if (!playerWarlords[i].isHuman) {
					// 电脑随机选两个不同的武将
					int count = 0;
					// Each computer seat picks two random warriors from its lord's list of 5, 6 or
					// 4 entries.
					switch (playerWarlords[i].lord) {
					case 0:
						count = 5;
						break;
					case 1:
						count = 6;
						break;
					case 2:
						count = 4;
						break;
					default:
						break;
					}
					int last = -1;
					for (int j = 0; j < 2; j++) {
						int pick;
						// A repeat of the first pick is redrawn, so the two differ: with 4 entries
						// and a first pick of 2, the second is drawn again until it is not 2.
						for (pick = GameUtil.nextNonNegativeInt() % count; pick == last; pick = GameUtil
								.nextNonNegativeInt() % count) {
						}
						last = pick;
						playerWarlords[i].groups[j] = new Skill(
								GameData.lordWarriors[playerWarlords[i].lord][last], i);
						GameUtil.print("Player " + i + " Selected Warror "
								+ GameData.lordWarriors[playerWarlords[i].lord][last]);
					}
				} else {
					// The human seat frees its lord figure and loads any missing sprites of its
					// chosen warriors.
					playerWarlords[i].sprite.release();
					playerWarlords[i].sprite = null;
					for (int j = 0; j < 2; j++) {
						if (playerWarlords[i].groups[j] != null
								&& playerWarlords[i].groups[j].sprite == null) {
							playerWarlords[i].groups[j].sprite = new Animator(
									GameData.characterPaths[playerWarlords[i].groups[j].type]);
						}
					}
				}
			}
			// Returns true with loadStep at 9, like loadMapAssets, so the resume path skips step
			// 9.
			loadStep++;
			return true;
		case 9:
			setMainState((byte) 5);
			setSubState((byte) 0);
			loadStep = 0;
			return true;
		default:
			break;
		}
		return false;
	}

	/** 分步释放牌局资源，仍有步骤未完成时返回 true */
	private static boolean releaseBattleAssets() {
		// BattleEffects.anim is null before any battle and after step 5, so the release reports it
		// is done at once.
		if (BattleEffects.anim == null) {
			return false;
		}
		switch (loadStep) {
		case 0:
			BattleEffects.anim.release();
			loadStep++;
			return true;
		case 1:
			if (BattleScene.cardImage != null) {
				BattleScene.cardImage.release();
				BattleScene.cardImage = null;
			}
			if (BattleScene.effectSprite != null) {
				BattleScene.effectSprite.release();
				BattleScene.effectSprite = null;
			}
			warriorShowSprite1 = null;
			warriorShowSprite2 = null;
			loadStep++;
			return true;
		case 2:
			// Both sprites of seat 0 are released whenever its first group is set.
			if (playerWarlords[0].groups[0] != null) {
				playerWarlords[0].groups[0].sprite.release();
				playerWarlords[0].groups[1].sprite.release();
				playerWarlords[0].groups[0] = null;
				playerWarlords[0].groups[1] = null;
			}
			// In brawl mode the warrior slots and the select images are kept.
			if (!battleStarted) {
				for (int i = 0; i < warriorSlots.length; i++) {
					if (warriorSlots[i] != null) {
						warriorSlots[i].releaseSprite();
						warriorSlots[i] = null;
					}
				}
			}
			loadStep++;
			return true;
		case 3:
			if (BattleScene.titleImage != null) {
				BattleScene.titleImage.release();
				BattleScene.titleImage = null;
			}
			loadStep++;
			return true;
		case 4:
			PlayerSeat.effectSprite.release();
			PlayerSeat.effectSprite = null;
			loadStep++;
			return true;
		case 5:
			if (!battleStarted) {
				warriorSelectImage.release();
				warriorSelectImage = null;
				Skill.backdrop.release();
				Skill.backdrop = null;
			}
			BattleEffects.anim = null;
			System.gc();
			loadStep = 0;
			return false;
		default:
			return false;
		}
	}

	private static void handleGameOver() {
		// The save call runs on every frame of the ending; the ending may be left only once the
		// scroll reports done and key 5 or the select key is pressed.
		pianweiImage.update(true);
		endingShown = true;
		SaveData.saveTutorial(true);
		gameOverSprite.setRegion(120, 180, 6);
		if (gameOverSprite.updateScroll(true, gameOverSprite2.glyphs[chapterIndex])
				&& (isKeyPressed(512) || isKeyPressed(262144))) {
			SaveData.saved = false;
			setMainState((byte) 4);
		}
	}

	private static void drawGameOver(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		pianweiImage.paint(g, 120, 5);
		gameOverSprite.drawScroll(g);
		drawTextCentered("按5或中键返回", 0, 16777215, 120, 300, 17);
	}

	private static void updateKeyState() {
		// Edges compare last frame's held mask with the pending one. A tap pressed and released
		// between two frames sets pending and latch: this frame reports it pressed and clears it,
		// and the next frame reports it released.
		keyPressedMask = (~keyHeldMask) & keyPendingMask;
		keyReleasedMask = keyHeldMask & (~keyPendingMask);
		keyHeldMask = keyPendingMask;
		// 在一帧内按下又松开的键，被看到一次后松开
		keyPendingMask &= ~keyLatchMask;
		keyLatchMask = 0;

		// A second press of the same key within four frames is a double press: pressed at tick 0,
		// it counts again at tick 3 but not at tick 4; keyLastMask is cleared so a third press
		// starts over.
		keyRepeatTicks++;
		if (keyPressedMask != 0) {
			if (keyLastMask != 0 && keyRepeatTicks < 4
					&& keyLastMask == keyPressedMask) {

				// 双击
				keyDoubleMask = keyPressedMask;

				keyLastMask = 0;
			} else {
				keyRepeatTicks = 0;
				keyDoubleMask = 0;

				keyLastMask = keyPressedMask;
			}
		} else {
			// A double press lasts one frame; any frame without a new press clears it.
			if (keyDoubleMask != 0) {
				keyDoubleMask = 0;
			}
		}
	}

	private static void resetKeyState() {
		// Clears held and pending keys so no key stays down across hiding.
		keyHeldMask = keyPendingMask = 0;
	}

	static boolean isKeyHeld(int keyCode) {
		if ((keyHeldMask & keyCode) != 0)
			return true;
		return false;
	}

	/**
	 * True on any frame where some key was newly pressed.
	 */
	static boolean isKeyJustPressed() {
		if (keyPressedMask != 0)
			return true;
		return false;
	}

	static boolean isKeyPressed(int keyCode) {
		if ((keyPressedMask & keyCode) != 0)
			return true;
		return false;
	}

	static boolean isKeyReleased(int keyCode) {
		if ((keyReleasedMask & keyCode) != 0)
			return true;
		return false;
	}

	protected final void keyPressed(int keyCode) {
		int btn = mapKeyCode(keyCode);
		// Unknown key codes map to 0 and change nothing.
		keyPendingMask |= btn;
	}

	protected final void keyReleased(int keyCode) {
		int btn = mapKeyCode(keyCode);
		// A key released before any frame saw it held is latched instead, so updateKeyState still
		// reports one press.
		if ((keyHeldMask & btn) != 0) {
			keyPendingMask &= ~btn;
		} else {
			keyLatchMask |= btn;
		}
	}

	protected final void hideNotify() {
		// Stops music, saves the main state unless already paused, and forces state 19 in the low
		// byte without touching prevState.
		try {
			if (menuMusic != null)
				menuMusic.stop();
			if (gameMusic != null)
				gameMusic.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		hidden = true;
		repaintRequested = true;
		if (getMainState() != 19) {
			stateBeforeHide = getMainState();
		}

		packedState &= ~0xff;
		packedState |= 0x13;
		resetKeyState();
	}

	protected final void showNotify() {
		try {
			if (menuMusic != null)
				menuMusic.stop();
			if (gameMusic != null)
				gameMusic.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The game stays paused after returning; only the right soft key in state 19 resumes it.
		hidden = false;
	}

	/** 把按键码转换成按键位掩码 */
	private static int mapKeyCode(int code) {
		// 48 to 57, 42 and 35 are the MIDP codes for the digits, star and pound; digit masks run
		// from 16 for '0' to 8192 for '9'. Soft keys use 65536 (left) and 131072 (right), -5 uses
		// 262144, and -1 to -4 use 1, 2, 4 and 8.
		switch (code) {
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
			return 262144;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case 35:
			return 32768;
		case 42:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 64;
		case 51:
			return 128;
		case 52:
			return 256;
		case 53:
			return 512;
		case 54:
			return 1024;
		case 55:
			return 2048;
		case 56:
			return 4096;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}

	/** 触屏：屏幕底部左、右、中分别对应左软键、右软键和5键 */
	protected final void pointerPressed(int x, int y) {
		// Only the bottom band from y 240 to 320 reacts; the gaps from x 60 to 80 and 160 to 180
		// press nothing.
		if (y > 240 && y < 320) {
			if (x >= 0 && x < 60) {
				keyPressed(-6);
			}

			if (x > 180 && x < 240) {
				keyPressed(-7);
			}

			if (x > 80 && x < 160) {
				keyPressed(53);
			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		// Releases all three mapped keys whatever was touched; keys not yet seen held are latched
		// so the tap still counts once.
		keyReleased(-6);
		keyReleased(-7);
		keyReleased(53);
	}

	/**
	 * Leaves the clip set to the filled rectangle.
	 */
	static void fillRectColor(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		setClipRect(g, x, y, w, h);
		g.fillRect(x, y, w, h);
	}

	private static void setClipRect(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void notify(int type, ResponseInfo response) {
		// Keeps the message only for responses of type 3 with code 0.
		if (type == 3) {
			int code = response.getCode();
			if (code == 0)
				lastMessage = response.getMessage();
		}
	}

	private static void startUpload(int type) {
		// Opens the MBox interface with the given type; the main menu uses 10 and 12.
		mboxClient.startMBox(1, type);
	}

	public static void uploadUserData() {
		// Sends brawlScore; the remaining arguments are empty or 0.
		mboxClient.uploadUserData(brawlScore, "", 0, 0, "", "", "");
	}
}

/*
 * Holds view resource ids as public static int fields with no methods, for other code to read by
 * name. Most values are literals. The group at the end is copied from R.id when this class is
 * first initialized, so those follow the resource build while the literals stay as written. No
 * field is final, so any code can reassign one, and every later reader sees the new value.
 */
package app.watch;

import com.ixretix.navigation.R;

/**
 * Raw resource ids.
 */
public abstract class ViewIds {
    /**
     * The series from viewA to viewZ holds strictly increasing literals in the same order as the
     * letters.
     */
    public static int viewA = 2131362080;
    public static int viewB = 2131362091;
    public static int viewC = 2131362093;
    public static int viewD = 2131362094;
    public static int viewE = 2131362095;
    public static int viewF = 2131362096;
    public static int viewG = 2131362097;
    public static int viewH = 2131362106;
    public static int viewI = 2131362114;
    public static int viewJ = 2131362115;
    public static int viewK = 2131362116;
    public static int viewL = 2131362117;
    public static int viewM = 2131362118;
    public static int viewN = 2131362119;
    public static int viewO = 2131362120;
    public static int viewP = 2131362126;
    public static int viewQ = 2131362127;
    public static int viewR = 2131362128;
    public static int viewS = 2131362129;
    public static int viewT = 2131362132;
    public static int viewU = 2131362136;
    public static int viewV = 2131362137;
    public static int viewW = 2131362138;
    public static int viewX = 2131362150;
    public static int viewY = 2131362213;
    public static int viewZ = 2131362233;
    /**
     * Each lower-case name pairs with a 0-suffixed twin holding a different literal. The plain
     * names run from viewLowerA to viewLowerZ, but the 0-suffixed ones stop at viewLowerW0.
     */
    public static int viewLowerA = 2131361869;
    public static int viewLowerA0 = 2131362250;
    public static int viewLowerB = 2131361892;
    public static int viewLowerB0 = 2131362251;
    public static int viewLowerC = 2131361893;
    public static int viewLowerC0 = 2131362252;
    public static int viewLowerD = 2131361896;
    public static int viewLowerD0 = 2131362256;
    public static int viewLowerE = 2131361927;
    public static int viewLowerE0 = 2131362257;
    public static int viewLowerF = 2131361929;
    public static int viewLowerF0 = 2131362258;
    public static int viewLowerG = 2131361942;
    public static int viewLowerG0 = 2131362259;
    public static int viewLowerH = 2131361951;
    public static int viewLowerH0 = 2131362263;
    public static int viewLowerI = 2131361952;
    public static int viewLowerI0 = 2131362266;
    public static int viewLowerJ = 2131361953;
    public static int viewLowerJ0 = 2131362267;
    public static int viewLowerK = 2131361954;
    public static int viewLowerK0 = 2131362268;
    public static int viewLowerL = 2131361994;
    public static int viewLowerL0 = 2131362269;
    public static int viewLowerM = 2131362020;
    public static int viewLowerM0 = 2131362281;
    public static int viewLowerN = 2131362024;
    public static int viewLowerN0 = 2131362313;
    public static int viewLowerO = 2131362028;
    public static int viewLowerO0 = 2131362340;
    public static int viewLowerP = 2131362041;
    public static int viewLowerP0 = 2131362341;
    public static int viewLowerQ = 2131362042;
    public static int viewLowerQ0 = 2131362363;
    public static int viewLowerR = 2131362043;
    public static int viewLowerR0 = 2131362366;
    public static int viewLowerS = 2131362044;
    public static int viewLowerS0 = 2131362426;
    public static int viewLowerT = 2131362054;
    public static int viewLowerT0 = 2131362434;
    public static int viewLowerU = 2131362055;
    public static int viewLowerU0 = 2131362466;
    public static int viewLowerV = 2131362075;
    public static int viewLowerV0 = 2131362467;
    public static int viewLowerW = 2131362076;
    public static int viewLowerW0 = 2131362481;
    public static int viewLowerX = 2131362077;
    public static int viewLowerY = 2131362078;
    public static int viewLowerZ = 2131362079;
    /**
     * The FAQ screen's views.
     */
    public static int mainLayout = R.id.mainLayout;
    /**
     * Like mainLayout, this field and each one below reads from R.id at class initialization, so
     * renaming or removing the matching id in the resources stops this class from compiling.
     */
    public static int navHostFragment = R.id.navHostFragment;
    public static int huaweiCard = R.id.huaweiCard;
    public static int notificationAccessCard = R.id.notificationAccessCard;
    public static int firstFaqIcon = R.id.firstFaqIcon;
    public static int secondFaqIcon = R.id.secondFaqIcon;
    public static int thirdFaqIcon = R.id.thirdFaqIcon;
    public static int fourthFaqIcon = R.id.fourthFaqIcon;
    public static int fifthFaqIcon = R.id.fifthFaqIcon;
}

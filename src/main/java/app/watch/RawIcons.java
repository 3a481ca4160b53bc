/*
 * Copies each reference picture's raw resource id from R.raw into a static field, so code outside
 * the generated R class reads the ids by name from one place.
 */
package app.watch;

import com.ixretix.navigation.R;

/**
 * Raw resource ids of the 16x16 reference pictures.
 */
public abstract class RawIcons {
    /**
     * Most pictures come in pairs, a base name and the same name with "_alt"; code that matches a
     * direction can test both ids of a pair.
     */
    public static int continue_straight = R.raw.continue_straight;
    public static int continue_straight_alt = R.raw.continue_straight_alt;
    /**
     * The destination pictures exist plain, left and right, each with an "_alt" partner.
     */
    public static int destination = R.raw.destination;
    public static int destination_alt = R.raw.destination_alt;
    public static int destination_left = R.raw.destination_left;
    public static int destination_left_alt = R.raw.destination_left_alt;
    public static int destination_right = R.raw.destination_right;
    public static int destination_right_alt = R.raw.destination_right_alt;
    /**
     * The exit pictures are numbered 1 to 3 on each side; the numbers are part of the resource
     * names and are kept as they stand.
     */
    public static int exit_left1 = R.raw.exit_left1;
    public static int exit_left1_alt = R.raw.exit_left1_alt;
    public static int exit_left2 = R.raw.exit_left2;
    public static int exit_left2_alt = R.raw.exit_left2_alt;
    public static int exit_left3 = R.raw.exit_left3;
    public static int exit_left3_alt = R.raw.exit_left3_alt;
    public static int exit_right1 = R.raw.exit_right1;
    public static int exit_right1_alt = R.raw.exit_right1_alt;
    public static int exit_right2 = R.raw.exit_right2;
    public static int exit_right2_alt = R.raw.exit_right2_alt;
    public static int exit_right3 = R.raw.exit_right3;
    public static int exit_right3_alt = R.raw.exit_right3_alt;
    /**
     * A single manoeuvre with one "_alt" partner, like continue_straight and head_towards above
     * and below it.
     */
    public static int ferry = R.raw.ferry;
    public static int ferry_alt = R.raw.ferry_alt;
    public static int head_towards = R.raw.head_towards;
    public static int head_towards_alt = R.raw.head_towards_alt;
    public static int merge = R.raw.merge;
    public static int merge_alt = R.raw.merge_alt;
    public static int normal_left = R.raw.normal_left;
    public static int normal_left_alt = R.raw.normal_left_alt;
    public static int normal_right = R.raw.normal_right;
    public static int normal_right_alt = R.raw.normal_right_alt;
    /**
     * Unlike their neighbours, other_left and other_right have no "_alt" partner.
     */
    public static int other_left = R.raw.other_left;
    public static int other_right = R.raw.other_right;
    /**
     * The roundabout pictures are grouped by side and numbered variant, each numbered one paired
     * with an "_alt".
     */
    public static int roundabout_left1 = R.raw.roundabout_left1;
    public static int roundabout_left1_alt = R.raw.roundabout_left1_alt;
    public static int roundabout_left2 = R.raw.roundabout_left2;
    public static int roundabout_left2_alt = R.raw.roundabout_left2_alt;
    public static int roundabout_right1 = R.raw.roundabout_right1;
    public static int roundabout_right1_alt = R.raw.roundabout_right1_alt;
    public static int roundabout_right2 = R.raw.roundabout_right2;
    public static int roundabout_right2_alt = R.raw.roundabout_right2_alt;
    public static int roundabout_sharp_left = R.raw.roundabout_sharp_left;
    public static int roundabout_sharp_left_alt = R.raw.roundabout_sharp_left_alt;
    public static int roundabout_sharp_right = R.raw.roundabout_sharp_right;
    public static int roundabout_sharp_right_alt = R.raw.roundabout_sharp_right_alt;
    /**
     * roundabout_slight_left2 and roundabout_slight_right2 have no "_alt" partner, while the
     * unnumbered slight ones do.
     */
    public static int roundabout_slight_left = R.raw.roundabout_slight_left;
    public static int roundabout_slight_left2 = R.raw.roundabout_slight_left2;
    public static int roundabout_slight_left_alt = R.raw.roundabout_slight_left_alt;
    public static int roundabout_slight_right = R.raw.roundabout_slight_right;
    public static int roundabout_slight_right2 = R.raw.roundabout_slight_right2;
    public static int roundabout_slight_right_alt = R.raw.roundabout_slight_right_alt;
    public static int roundabout_straight1 = R.raw.roundabout_straight1;
    public static int roundabout_straight1_alt = R.raw.roundabout_straight1_alt;
    public static int roundabout_straight2 = R.raw.roundabout_straight2;
    public static int roundabout_straight2_alt = R.raw.roundabout_straight2_alt;
    /**
     * The three turn_around ids, unnumbered, 1 and 2, have no "_alt" partner at all.
     */
    public static int roundabout_turn_around = R.raw.roundabout_turn_around;
    public static int roundabout_turn_around1 = R.raw.roundabout_turn_around1;
    public static int roundabout_turn_around2 = R.raw.roundabout_turn_around2;
    /**
     * From here the plain turns follow by severity, sharp, slight and U-turn, each left and right
     * with an "_alt" partner.
     */
    public static int sharp_left = R.raw.sharp_left;
    public static int sharp_left_alt = R.raw.sharp_left_alt;
    public static int sharp_right = R.raw.sharp_right;
    public static int sharp_right_alt = R.raw.sharp_right_alt;
    public static int slight_left = R.raw.slight_left;
    public static int slight_left_alt = R.raw.slight_left_alt;
    public static int slight_right = R.raw.slight_right;
    public static int slight_right_alt = R.raw.slight_right_alt;
    public static int uturn_left = R.raw.uturn_left;
    public static int uturn_left_alt = R.raw.uturn_left_alt;
    public static int uturn_right = R.raw.uturn_right;
    /**
     * The fields are static but not final, so assigning one changes the id that every later reader
     * gets.
     */
    public static int uturn_right_alt = R.raw.uturn_right_alt;
}

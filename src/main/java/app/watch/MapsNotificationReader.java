/*
 * Turns a navigation app's status-bar notification into a DisplayData for a watch display.
 * readMapsNotification gathers an icon, instruction text and arrival time from the notification's
 * large icon, its RemoteViews and its extras, trying several sources in turn;
 * parseNotificationText then splits a distance off the instruction. The icon is cropped, scaled,
 * hashed and Base64-encoded. It is also compared pixel by pixel with reference bitmaps, decoded
 * once on the first call, to choose a file name and a turn-direction vibration pattern. Static
 * fields carry state across calls: the last vibrated and spoken instructions, announcement flags,
 * the earliest next speech time and a shared DistanceTracker, which readMapsNotification updates
 * before applyVoiceOutput and applyVibration read its seconds remaining.
 */
package app.watch;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixretix.navigation.NotificationListenerService;

import viewparser.RemoteViewParser;
import viewelements.ImageElement;
import viewelements.TextElement;
import viewelements.ViewElement;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and is abstract, so its methods are called on the class and no
 * instance is created directly; all state lives in the static fields below and is shared by every
 * caller.
 */
public abstract class MapsNotificationReader {


    private static HashMap cache = new HashMap();

    /**
     * Instruction seen by the last applyVibration call that met a new instruction. It is replaced
     * before the vibration preference is checked, so an instruction that got no vibration, for
     * example inside the 3.5 s gap, is not tried again.
     */
    private static String lastInstruction ="";
    /**
     * Epoch milliseconds of the last vibration chosen by applyVibration; the "3" preference needs
     * at least 3.5 s since this time, and the initial 0 lets the first check pass.
     */
    private static long lastVibrationTime = 0;

    /**
     * Last announced instruction, or for active notifications only its text before the first '·';
     * applyVoiceOutput compares against it to detect a new manoeuvre and re-arm the flags below.
     */
    private static String lastVoiceInstruction ="";
    /**
     * Epoch milliseconds of the last announcement, the base from which nextSpeechTime is computed.
     */
    private static long lastSpokenTime = 0;
    /**
     * applyVoiceOutput announces nothing until the clock passes this time. Each announcement sets
     * it to lastSpokenTime plus announceIntervalSeconds, so with the default 7 s an announcement
     * at time t blocks the next one until t + 7000 ms.
     */
    public static long nextSpeechTime=0;
    /**
     * Set by the first announcement. applyVoiceOutput itself never clears it, unlike the four
     * flags below, so the first-distance announcement for non-active notifications is made only
     * while it is still false.
     */
    public static boolean distanceAnnounced=false;
    /**
     * Set together with timeWindowAnnounced when the 17 to 27 s window fires and cleared on a new
     * instruction; in this class it is otherwise only logged.
     */
    public static boolean announcedInRange = false;
    /**
     * True once the announcement for 17 ≤ seconds remaining < 27 has been made for the current
     * instruction; 20 s fires it, 27 s does not.
     */
    public static boolean timeWindowAnnounced=false;
    /**
     * True once the announcement for 3 ≤ seconds remaining ≤ 8 has been made for the current
     * instruction; 8 s fires it, 2.9 s does not.
     */
    public static boolean lowTimeAnnounced=false;
    /**
     * Limits the far announcement, made on a new instruction at 1500 m or more, to one per
     * instruction; the active branch of applyVoiceOutput sets it as well when it speaks.
     */
    public static boolean finalAnnounced=false;
    public static double lastDistanceMeters =0;
    /**
     * Minimum spacing between announcements in seconds; it is multiplied by 1000 and cast to long
     * when nextSpeechTime is set, so 7 gives 7000 ms and 2.5 would give 2500 ms.
     */
    public static double announceIntervalSeconds =7;
    public static double pendingDistance=-1;
    public static double pendingDistanceMarker=-1;


    /**
     * Shared with applyVoiceOutput and the vibration check in readMapsNotification, which read
     * secondsRemaining() from it. readMapsNotification moves its instruction, distance and
     * timestamp to each new instruction, and adds a sample, while holding its monitor, whenever a
     * non-zero distance differs from the stored one.
     */
    public static DistanceTracker distanceTracker = new DistanceTracker();




    /**
     * Formats epoch milliseconds in the device's default time zone as year, month and day
     * separated by spaces, then hours, minutes, seconds and milliseconds; a new SimpleDateFormat
     * is built on each call, so no formatter instance is shared between threads.
     */
    public static String formatTimestamp(long timestamp) {
        // Convert timestamp to a Date object
        Date date = new Date(timestamp);

        // Create a SimpleDateFormat object with the desired format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss.SSS");

        // Format the Date object as a String
        String formattedDate = sdf.format(date);

        return formattedDate;
    }

    /**
     * Scores how far apart two bitmaps are on a 0 to 1 scale: the sum of channelDifference over
     * all pixel pairs divided by 255 times the pixel count. Example: two 16×16 bitmaps whose
     * compared channel differs by 51 at every pixel score 51·256 / (255·256) = 0.2, above the 0.1
     * match threshold used by the callers.
     */
    private static double bitmapDifference(Bitmap image1, Bitmap image2) {
        int w1 = image1.getWidth();
        int h1 = image1.getHeight();
        int w2 = image2.getWidth();
        int h2 = image2.getHeight();
        // A size mismatch returns the maximum score 1.0, so only references with exactly the
        // candidate's width and height can ever match; the callers scale the candidate to 16×16
        // first.
        if (w1 != w2 || h1 != h2) {
            return 1.0;
        }
        long diff = 0;
        for (int y = 0; y < h1; y++) {
            for (int x = 0; x < w1; x++) {
                diff += channelDifference(image1.getPixel(x, y), image2.getPixel(x, y));
            }
        }
        // The 255L literal makes the whole product long, so it cannot overflow int for large
        // bitmaps.
        long maxDiff = 255L * w1 * h1;
        return 1.0 * diff / maxDiff;
    }


    // compares only the lowest (blue) channel of the two colors
    private static int channelDifference(int colorA, int colorB) {
        // Each pixel contributes 0 to 255, which is why bitmapDifference divides by 255 per pixel
        // to reach its 0 to 1 range.
        return Math.abs((colorA & 0x000000FF) - (colorB & 0x000000FF));
    }

    /**
     * Scales a bitmap to targetHeight. With canvasMethod false the aspect ratio is kept, so the
     * width follows the height; with true the picture is first centred on a transparent square of
     * its longer side, and the result is targetHeight square. A null pic is returned as null.
     */
    public static Bitmap resizeIcon(Bitmap pic, int targetHeight, boolean canvasMethod) {
        int targetWidth;
        Bitmap tempPic = pic;
        if (tempPic != null) {
            try {
                if (canvasMethod == false) {
                    if (tempPic.getHeight() != tempPic.getWidth()) {
                        // Integer division happens before Math.round, so the width is truncated: a
                        // 45×60 icon at height 20 gives 20·45/60 = 15, and a 50×60 icon gives
                        // 1000/60 = 16.
                        targetWidth = Math.round(targetHeight * tempPic.getWidth() / tempPic.getHeight());
                    } else {
                        targetWidth = targetHeight;
                        // In this square branch height equals width, so the expression leaves
                        // targetHeight unchanged and the result is targetHeight square.
                        targetHeight = Math.round(targetHeight * tempPic.getHeight() / tempPic.getWidth());

                    }
                } else {

                    targetWidth = targetHeight;

                    int side = Math.max(tempPic.getHeight(), tempPic.getWidth());
                    // The new bitmap starts fully transparent, so the margin around the picture is
                    // transparent: a 40×60 picture becomes 60×60 with 10 px on the left and right,
                    // then is scaled to targetHeight square. ARGB_4444 stores each channel in 4
                    // bits, so colours lose precision.
                    Bitmap paddedBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_4444);

                    Canvas canvas = new Canvas(paddedBitmap);
                    // Offsets are truncated to whole pixels, so an odd margin puts the extra pixel
                    // on the right or bottom: a 41-wide picture in a 60 square starts at x 9 and
                    // has 10 px to its right.
                    canvas.drawBitmap(tempPic, (int) (0.5 * (side - tempPic.getWidth())), (int) (0.5 * (side - tempPic.getHeight())), null);
                    tempPic = paddedBitmap;

                }

                // Only the height is compared, so a bitmap that is already targetHeight tall is
                // returned unscaled; in the padded path a square whose side already equals
                // targetHeight comes back as the padded copy.
                if (targetHeight != tempPic.getHeight()) {
                    tempPic = Bitmap.createScaledBitmap(tempPic, targetWidth, targetHeight, true);
                }
            } catch (Exception e) {
                // A failure returns whatever tempPic holds at that point, which may be the padded
                // but unscaled bitmap.
                e.printStackTrace();
            }
        }
        return tempPic;
    }

    /**
     * Crops away the border of pixels whose ARGB value is exactly 0, that is fully transparent
     * black, with four scans: first non-empty column from the left, first non-empty row from the
     * top starting at that column, then last column and last row scanning back from the far edges.
     * Example: a 10×10 bitmap whose only non-zero pixels are (3,4) and (6,7) gives left 3, top 4,
     * right 6 and bottom 7, a 4×4 crop. pic must not be null, since getWidth on null throws.
     */
    public static Bitmap cropToContent(Bitmap pic) {

        int width;
        int height;
        // leftmost and topmost stay 0 when no pixel is found and width and height keep the full
        // size, which together return the whole bitmap for an all-zero image.
        int leftmost = 0;
        int topmost = 0;

        Bitmap tempPic = pic;
        width = pic.getWidth();
        height = pic.getHeight();
        int[] pixels = new int[tempPic.getWidth() * tempPic.getHeight()];
        tempPic.getPixels(pixels, 0, tempPic.getWidth(), 0, 0, tempPic.getWidth(), tempPic.getHeight());

        for (int xx = 0; xx < tempPic.getWidth(); xx++) {
            boolean found = false;
            for (int yy = 0; yy < tempPic.getHeight(); yy++) {
                int p = pixels[yy * tempPic.getWidth() + xx];
                if (p != 0) {
                    leftmost = xx;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }

        }

        for (int yy = 0; yy < tempPic.getHeight(); yy++) {
            boolean found = false;
            // Starting at leftmost skips columns already known to be empty.
            for (int xx = leftmost; xx < tempPic.getWidth(); xx++) {
                int p = pixels[yy * tempPic.getWidth() + xx];
                if (p != 0) {
                    topmost = yy;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }

        }


        // width and height are reused from here on to hold the index of the last non-empty column
        // and row, not sizes; the sizes are rebuilt below as index minus start plus one.
        for (int xx = tempPic.getWidth() - 1; xx >= leftmost; xx--) {
            boolean found = false;
            for (int yy = tempPic.getHeight() - 1; yy >= topmost; yy--) {
                int p = pixels[yy * tempPic.getWidth() + xx];
                if (p != 0) {
                    width = xx;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }

        }
        for (int yy = tempPic.getHeight() - 1; yy >= topmost; yy--) {
            boolean found = false;
            for (int xx = tempPic.getWidth() - 1; xx >= leftmost; xx--) {
                int p = pixels[yy * tempPic.getWidth() + xx];
                if (p != 0) {
                    height = yy;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }

        }

        // When a scan finds nothing, width or height still holds the full size, and full size
        // minus 0 plus 1 would be one past the edge; Math.min clamps that back to the bitmap's
        // dimensions.
        return Bitmap.createBitmap(tempPic, leftmost, topmost, Math.min(width - leftmost + 1, tempPic.getWidth()), Math.min(height - topmost + 1, tempPic.getHeight()));

    }


    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable holding one, so no copy is
     * made; any other drawable is drawn into a new ARGB_8888 bitmap of its intrinsic size.
     * Drawables that report no positive intrinsic size, such as colour fills that report -1, are
     * drawn into a 1×1 bitmap instead.
     */
    public static Bitmap drawableToBitmap(final Drawable drawable) {
        if ((drawable instanceof BitmapDrawable)) {
            final BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        int height = drawable.getIntrinsicHeight();
        int width = drawable.getIntrinsicWidth();
        Bitmap bitmap;
        if (height > 0 && width > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        }
        final Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, since a drawable draws into its current bounds; here
        // they cover the whole canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


        /**
         * Splits the sub text on the middle dot '·' into subTextStart (part 0) and subTextDistance
         * (part 1). Part 1 is also read as a distance when, stripped of digits, '.', ',' and
         * spaces, it is exactly a unit word; "1,2 km" leaves "km". Fewer than two parts leave
         * mapsNotification unchanged.
         */
        private static DisplayData parseSubText(String subText, DisplayData mapsNotification, Context ctx) {

        String subTextArray[] = null;
        if (subText != null) {
            try {
                // The split uses the middle dot U+00B7, so a sub text with another separator
                // yields a single part and leaves mapsNotification as it was.
                subTextArray = subText.split("·");

                if (subTextArray.length>=2) {
                    mapsNotification.subTextStart = subTextArray[0].trim();
                    mapsNotification.subTextDistance = subTextArray[1].trim();

                    String distanceClean = mapsNotification.subTextDistance;
                    String regexStatus = "[\\., 0123456789]";
                    // Example: "1,2 km" loses its digits, comma and space and becomes "km";
                    // "Arrive 12:30" keeps its letters and the colon, so no unit matches and the
                    // metres stay -1.
                    distanceClean = distanceClean.replaceAll(regexStatus, "");
                    distanceClean = MapsNotificationReader.stripSpaces(distanceClean);
                    int distanceUnitFound = MapsNotificationReader.findDistanceUnit(ctx, distanceClean);
                    double distanceInMeters = -1;
                    if (distanceUnitFound >= 0) {
                        // With "km" mapped to unit code 0, parseDistanceMeters reads the first
                        // token "1,2", treats the comma in a short token as a decimal point and
                        // returns 1.2 · 1000 = 1200.
                        distanceInMeters = parseDistanceMeters(mapsNotification.subTextDistance, distanceUnitFound);
                    }
                    // The metres, or -1 when no unit matched, go to subTextMeters while
                    // pendingDistanceMarker is -1, otherwise to pendingSubTextMeters.
                    if (MapsNotificationReader.pendingDistanceMarker == -1) {
                        mapsNotification.subTextMeters = distanceInMeters;
                    } else  {
                        mapsNotification.pendingSubTextMeters = distanceInMeters;
                    }

                }
            } catch (Exception e) {
                // Any failure is logged and the DisplayData is returned with whatever fields were
                // set before it.
                e.printStackTrace();
            }
        }
        return mapsNotification;
    }

    /**
     * Extracts a clock time from free text and returns it, or null when none is found. Every
     * separator position with at least one character before and two after is tried: one or two
     * characters before, the separator and two after are trimmed and stripped of the character 午,
     * and what remains must be a number once the separator is dropped. An "am" or "pm" one
     * character after the minutes is appended in lower case. Example: "5 min · 12:30 pm" gives
     * "12:30 pm".
     */
    private static String parseEta(String t) {
        String ETA = null;
        String separator = ":";
        String currentLocale = Locale.getDefault().getLanguage();
        // For these four language codes '.' is searched as the time separator instead of ':'.
        if (currentLocale.equals("fi") || currentLocale.equals("nb") || currentLocale.equals("sv") || currentLocale.equals("da")) {
            separator = ".";

        }
        if (t != null) {
            try {
                // When the text contains a spaced dash after its first character, only the part
                // after the last one is searched, provided at least three characters follow the
                // dash and its spaces; "Route - 12:30" is cut to "12:30", so times before the dash
                // are ignored.
                int posETA = t.lastIndexOf(" - ");
                if (posETA < 0) {
                    posETA = t.lastIndexOf(" – ");
                }
                if (posETA < 0) {
                    posETA = t.lastIndexOf(" – ");
                }
                if (posETA > 0 && t.length() > posETA + 5) {
                    t = t.substring(posETA + 3);
                }
                int pos = t.indexOf(separator);

                while (pos >= 0) {
                    if (pos >= 1 && t.length() >= pos + 3) {
                        String displayETA;
                        if (pos >= 2) {
                            // Two characters before the separator are taken when available, so
                            // "9:05" inside " 9:05" picks up a space that trim removes, while
                            // "12:30" keeps both hour digits.
                            displayETA = t.substring(pos - 2, pos + 3);
                        } else {
                            displayETA = t.substring(pos - 1, pos + 3);
                        }
                        displayETA = displayETA.trim();
                        displayETA = displayETA.replace("午", "");

                        String displayETATest = displayETA;
                        displayETATest = displayETATest.replace("" + separator, "");
                        // Rejects picks that are not digits around the separator, such as "ab:cd"
                        // or "5 :30", whose remainder "5 30" is not a number.
                        if (isNumber(displayETATest)) {
                            if (t.length() >= pos + 6) {
                                // The suffix is read one character after the minutes, skipping the
                                // space in "12:30 pm"; "12:30pm" would read "m" and the next
                                // character and so gets no suffix.
                                String am_pm = t.substring(pos + 4, pos + 6);
                                String am_pm_test = am_pm.toLowerCase();
                                if (am_pm_test.equals("am") || am_pm_test.equals("pm")) {
                                    if (pos >= 2) {
                                        displayETA = t.substring(pos - 2, pos + 6);
                                    } else {
                                        displayETA = t.substring(pos - 1, pos + 6);
                                    }
                                    displayETA = displayETA.trim().toLowerCase();
                                }
                            }
                            ETA = displayETA;
                        }
                    }
                    // Searching continues after every hit, so a later valid time replaces an
                    // earlier one: "10:15 then 12:30" returns "12:30".
                    pos = t.indexOf(separator, pos + 1);
                }


            } catch (Exception e) {
                // Exceptions are logged and the time found so far, possibly null, is returned.
                e.printStackTrace();
            }
        }
        return ETA;
    }

    /**
     * Picks a built-in icon by searching the text, ignoring case, for keyword strings from
     * resources in a fixed order: warning, destination, either default keyword, arrow, phone; the
     * first hit wins and no hit gives iconDollar. A null text throws inside the try and also ends
     * on iconDollar. The chosen bitmap is cropped to its content and padded to a headerHeight
     * square.
     */
    public static Bitmap iconForText(Context ctx, String text) {
        Bitmap tempPic=null;
        try {
            if (text.toLowerCase().contains(ctx.getResources().getString(StringIds.keyword_warning).toLowerCase())) {
                tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconWarning);
            } else if (text.toLowerCase().contains(ctx.getResources().getString(StringIds.keyword_destination).toLowerCase())) {
                tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconDestination);
            } else if (text.toLowerCase().contains(ctx.getResources().getString(StringIds.keyword_default).toLowerCase()) ||text.toLowerCase().contains(ctx.getResources().getString(StringIds.keyword_default_alt).toLowerCase()) ) {
                tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconDefault);
            }
            else if (text.toLowerCase().contains(ctx.getResources().getString(StringIds.keyword_arrow).toLowerCase())) {
                tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconArrow);
            }
            else if (text.toLowerCase().contains(ctx.getResources().getString(StringIds.keyword_phone).toLowerCase())) {
                tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconPhone);
            }
            else {
                tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconDollar);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconDollar);

        }

        // decodeResource returns null for a resource it cannot decode, in which case cropping and
        // resizing are skipped and null is returned.
        if (tempPic!=null) {
            tempPic = cropToContent(tempPic);
            tempPic = resizeIcon(tempPic, DisplayDefaults.headerHeight, true);
        }
        return tempPic;
    }

    /**
     * Builds one DisplayData from a notification in stages that sit in separate try/catch blocks,
     * so a failure in one leaves the fields already set and lets the next stage run. Instruction
     * sources are tried in order, later ones overriding earlier ones: title and subText, the
     * contentView's reflected actions, two passes for two specific packages, one for a third,
     * android.text, the default_instruction string and finally a title-holding-only-a-distance
     * rule. After the text is split into distance and instruction, the distance tracker, voice and
     * vibration are updated before the result is returned.
     */
    public static DisplayData readMapsNotification(Context ctx, StatusBarNotification sbn) {
        DisplayData mapsNotification = new DisplayData();
        // The post time becomes the sample time handed to the distance tracker below.
        mapsNotification.timestamp = sbn.getPostTime();

        // Becomes true only when the bigContentView's image is not square. It then selects the
        // parenthesised-distance parsing, the publictransport16.png file name, vibration on
        // instruction change instead of by distance, and speech of the whole instruction.
        boolean activeMapsTransport = false;
        String instruction = "";
        // When set further down, the call returns the previous WatchMessageBuilder.lastMessage
        // instead of this result.
        boolean geoveloMapsPackage = false;
        try {
            // The large-icon, bigContentView, title and subText stages run only for the three
            // package constants in this condition.
            if (sbn.getPackageName().equals(NavigationApps.googleMaps) || sbn.getPackageName().equals(NavigationApps.googleNavLite) || sbn.getPackageName().equals(NavigationApps.googleMapsGmm))  {
                Notification notification = sbn.getNotification();
                if (notification != null && notification.actions != null) {
                    Notification.Action action = notification.actions[0];
                }

                if (notification != null) {
                    try {
                        BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconCompass);
                        // The large icon is the first icon source. secondaryIcon keeps the cropped
                        // full-size picture, later scaled to 16 px for matching, while icon is the
                        // copy scaled to headerHeight with its aspect ratio kept.
                        if ((notification.getLargeIcon() != null)) {
                            Drawable mapsGMapsIcon = notification.getLargeIcon().loadDrawable(ctx);
                            Bitmap originalIcon = drawableToBitmap(mapsGMapsIcon);
                            double ratio = (double) originalIcon.getWidth() / (double) originalIcon.getHeight();
                            // A picture whose width is exactly 0.1875 of its height is swapped for
                            // the bundled iconTurn drawable before cropping; the same test appears
                            // in the other two icon sources.
                            if (ratio == 0.1875) {
                                originalIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconTurn);
                            }
                            mapsNotification.secondaryIcon = cropToContent(originalIcon);
                            mapsNotification.icon = resizeIcon(mapsNotification.secondaryIcon, DisplayDefaults.headerHeight, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The bigContentView is parsed only when the large icon gave no icon; its last
                    // ImageElement becomes the icon candidate.
                    if (mapsNotification.icon == null) {
                        BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconCompass);
                        RemoteViews views = null;
                        Bitmap listitem = null;

                        views = notification.bigContentView;
                        Iterator elements = RemoteViewParser.parse(ctx, views).getElements().iterator();
                        while (elements.hasNext()) {
                            ViewElement element = (ViewElement) elements.next();

                            if (element instanceof TextElement) {
                                TextElement elementText = (TextElement) element;
                                String t = elementText.getText().toString();
                                // Only texts containing '•' are read for an ETA. The last such
                                // text wins, and one without a time sets arrivalTime back to null.
                                if (t.contains("•")) {
                                    String displayETA = parseEta(t);
                                    mapsNotification.arrivalTime = displayETA;
                                }


                            }
                            if (element instanceof ImageElement) {
                                ImageElement ie = (ImageElement) element;
                                listitem = ie.getBitmap();
                            }
                        }

                        if (listitem != null) {
                            Bitmap originalIcon = listitem;
                            double ratio = (double) originalIcon.getWidth() / (double) originalIcon.getHeight();
                            if (ratio == 0.1875) {
                                originalIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconTurn);
                            }
                            mapsNotification.secondaryIcon = cropToContent(originalIcon);

                            mapsNotification.icon = resizeIcon(mapsNotification.secondaryIcon, DisplayDefaults.headerHeight, false);
                            // A non-square image here is what marks the notification as active; a
                            // square one leaves activeMapsTransport false.
                            if(listitem.getHeight()!=listitem.getWidth()){
                                activeMapsTransport=true;
                            }

                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (notification != null && sbn.getNotification().extras != null) {

                    try {
                        // The title extra is the first instruction source; the later stages
                        // replace it under their own conditions.
                        CharSequence titleExtra = sbn.getNotification().extras.getCharSequence("android.title");
                        if (titleExtra != null) {
                            instruction = titleExtra.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                try {

                    // subText is read only when the title produced an instruction. Its arrival
                    // time replaces any found in bigContentView, with null when subText holds no
                    // time, and parseSubText then fills the subText fields.
                    if (instruction.length() > 0 && sbn.getNotification().extras != null) {
                        CharSequence subText = sbn.getNotification().extras.getCharSequence("android.subText");
                        if(subText!=null) {
                            mapsNotification.arrivalTime = parseEta(subText.toString());

                            mapsNotification = parseSubText(subText.toString(), mapsNotification, ctx);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Reference bitmaps are decoded from raw resources on the first call only. The flag is set
        // before loading, so a call that fails partway does not repeat the loading later. Within
        // each list, earlier entries are compared first and win when several are within tolerance.
        if (!iconsLoaded) {
            iconsLoaded=true;
            prepareResources(ctx);
            loadIconNames(ctx);
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_left)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_left)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_left)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left1)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left2)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left3)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left1)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left2)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_left)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_left2)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_left)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.other_left)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_turn_around2)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_left)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_left_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_left_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_left_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left1_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left2_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left3_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left1_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left2_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_left_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_left_alt)));
            leftIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_left_alt)));

            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_right)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_right)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_right)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right1)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right2)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right3)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right1)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right2)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_right)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_right2)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_right)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.other_right)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_turn_around1)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_right)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_right_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_right_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_right_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right1_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right2_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right3_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right1_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right2_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_right_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_right_alt)));
            rightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_right_alt)));

            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight1)));
            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight2)));
            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.continue_straight)));
            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination)));
            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight1_alt)));
            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight2_alt)));
            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.continue_straight_alt)));
            straightIcons.add(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_alt)));

            // voiceReplacements is assigned here, so replaceVoiceWords works with an empty map
            // until this method has run once.
            voiceReplacements=VoiceReplacements.createVoiceReplacements();
        }



        String collectedValues = "";

        SharedPreferences sharedPref = NotificationListenerService.preferences;
        if (sharedPref==null) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        }

        Log.i("sbn.getPackageName()", "" + sbn.getPackageName());

        Log.i("mapsIsRunning :",  "received new notification");
        Log.i("android version:", "4.4/5.0+");


        boolean hasExtras=false;
        String notificationText=null;
        try {

            if( sbn.getNotification().extras!=null) {
                Log.d("READ EXTRAS", "Title: " + sbn.getNotification().extras.getCharSequence("android.title")+" textLines: "+
                        sbn.getNotification().extras.getCharSequence("android.textLines")+" subText: "+ sbn.getNotification().extras.getCharSequence("android.subText")+
                        " text: "+sbn.getNotification().extras.getCharSequence("android.text")+" bigText: "+sbn.getNotification().extras.getCharSequence("android.bigText")+" infoText: "+sbn.getNotification().extras.getCharSequence("android.infoText")+
                        " summaryText: "+sbn.getNotification().extras.getCharSequence("android.summaryText")

                );

                // notificationText feeds the active-notification parsing in parseNotificationText.
                // If android.text is missing, toString throws before hasExtras is set, so every
                // later step that requires hasExtras is skipped for this notification.
                notificationText=sbn.getNotification().extras.getCharSequence("android.text").toString();
                hasExtras=true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // Falls back to reflection when the instruction or the icon is still missing: the
        // contentView's private mActions list is read, and each action's fields named "value" and
        // "bitmap" supply text and icon. Only the first field named mActions is processed, then
        // the loop stops.
        if (instruction.length() == 0 || mapsNotification.icon==null) {


            try {
                BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconCompass);
                Log.i("READ NOTIFICATION:", "INDIVIDUAL TRANSPORT...");
                RemoteViews views = sbn.getNotification().contentView;
                if (views != null) {
                    Field[] fields = views.getClass().getDeclaredFields();

                    int lastStringParameter = 0;
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i].getName().equals("mActions")) {

                            fields[i].setAccessible(true);
                            List<Object> actions = (List<Object>) fields[i].get(views);
                            for (Object action : actions) {
                                Field[] innerFields = action.getClass().getDeclaredFields();
                                for (Field field : innerFields) {
                                    field.setAccessible(true);
                                    if (field.getName().contains("INTENT")) {
                                    }
                                    Object outValue = "";
                                    if (field.getName().equals("value")) {
                                        // The first "value" that yields a time becomes the arrival
                                        // time; later ones are ignored once it is set.
                                        if (mapsNotification.arrivalTime == null) {
                                            mapsNotification.arrivalTime = parseEta(field.get(action).toString());
                                        }
                                    }
                                    if (field.getName().equals("value")) {
                                        outValue = field.get(action);
                                        try {
                                            collectedValues += outValue.toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (field.getName().equals("bitmap")) {
                                        // Each "bitmap" field found replaces the icon, so the last
                                        // bitmap action wins; a null value throws and is only
                                        // logged.
                                        outValue = field.get(action); // get the applied value
                                        try {
                                            BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconCompass);

                                            Bitmap tempPic = ((Bitmap) outValue);

                                            Log.i("GOT tempPic from field:", "" + tempPic.getHeight() + " " + tempPic.getWidth());

                                            double ratio = (double) tempPic.getWidth() / (double) tempPic.getHeight();
                                            if (ratio == 0.1875) {
                                                tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconTurn);
                                            }
                                            mapsNotification.secondaryIcon = cropToContent(tempPic);
                                            mapsNotification.icon = resizeIcon(mapsNotification.secondaryIcon, DisplayDefaults.headerHeight, false);
                                        } catch (Exception e) {

                                            e.printStackTrace();
                                        }
                                    }

                                    try {
                                        outValue = field.get(action); // get the applied value
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Only non-blank values that are not plain numbers are
                                    // appended. Normally the first one is taken and the now
                                    // non-empty instruction blocks the rest; for the package in
                                    // the second clause up to two values are appended, counted by
                                    // lastStringParameter.
                                    if ( (   instruction.equals("") || (sbn.getPackageName().equals(NavigationApps.sygicMaps) && lastStringParameter <= 1))
                                            && field.getName().equals("value") && !isNumber(outValue.toString()) && outValue.toString().trim().length() != 0) {
                                        try {
                                            Log.i("FINAL result before:", "" + instruction);
                                            instruction = instruction + MapsNotificationReader.stripSpaces(outValue.toString());
                                            lastStringParameter++;
                                            Log.i("FINAL result after:", "" + instruction);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }




        // isMapsSuppressed follows the active flag for every notification read, including ones
        // later discarded.
        mapsNotification.active=activeMapsTransport;
        WatchMessageBuilder.isMapsSuppressed = activeMapsTransport;
        // The file name is chosen before the fallback icons below are assigned, so a notification
        // that has no icon at this point gets destination_16.png even if a fallback icon is added
        // later.
        mapsNotification.iconFileName = iconToFileName(ctx, mapsNotification);

        try {
            // Without an arrival time yet, the string form of each extra is tried in the bundle's
            // key-set order, which is not sorted; the first value yielding a time wins.
            if ((mapsNotification.arrivalTime==null)&& hasExtras==true) {

                BaseBundle b = sbn.getNotification().extras;
                if (b != null) {
                    for (String key : b.keySet()) {

                        Object value = b.get(key);

                        if (value != null) {

                            if(mapsNotification.arrivalTime==null) {
                                Log.d("EXTRA", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                                mapsNotification.arrivalTime = parseEta(value.toString());
                            }

                        }
                    }
                }


            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }



        try {
        // For the two packages in this condition the instruction becomes title, " · " and text, or
        // whichever of the two exists, or "". The string "null" marks a missing value, so a real
        // title of "null" also counts as missing. A missing icon is looked for in the posting
        // app's small icon resource, then getSmallIcon, then EXTRA_PICTURE.
        if ((sbn.getPackageName().equals(NavigationApps.hereMaps) || sbn.getPackageName().equals(NavigationApps.geoveloApp) ) && hasExtras==true) {
            String header = "null";
            if(sbn.getNotification().extras.getCharSequence("android.title")!=null) {
                header = sbn.getNotification().extras.getCharSequence("android.title").toString();
            }
            String subheader = "null";
                if(sbn.getNotification().extras.getCharSequence("android.text")!=null) {
                    subheader = sbn.getNotification().extras.getCharSequence("android.text").toString();
            }
            if(header.equals("null")||subheader.equals("null")) {
                if(header.equals("null")) {
                    if(subheader.equals("null")) {
                        instruction = "";
                    } else {
                        instruction = subheader;
                    }
                } else {
                   instruction = header;
                }
                } else {
                instruction = header + " · " + subheader;

            }
            if(mapsNotification.icon==null) {
                String packageName = sbn.getPackageName();
                BaseBundle bundle = sbn.getNotification().extras;
                int iconId = bundle.getInt(Notification.EXTRA_SMALL_ICON);
                Bitmap tempPic;
                try {
                    // The icon id belongs to the posting app, so it is resolved against that app's
                    // Resources rather than ctx's.
                    Resources resources = ctx.getPackageManager().getResourcesForApplication(packageName);
                    tempPic = drawableToBitmap(resources.getDrawable(iconId));
                } catch ( Exception e) {
                    e.printStackTrace();
                    tempPic = null;
                }

                try {
                if (tempPic == null) {
                    tempPic = drawableToBitmap(sbn.getNotification().getSmallIcon().loadDrawable(ctx));
                }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // fall back to a bitmap carried in the extras
                try {
                    if (tempPic == null && bundle.containsKey(Notification.EXTRA_PICTURE)) {
                        tempPic = (Bitmap) bundle.get(Notification.EXTRA_PICTURE);
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }

                // If all three sources failed, tempPic is null, cropToContent throws and the outer
                // catch skips the keyword icon below; the iconDollar fallback further down then
                // supplies the icon.
                mapsNotification.secondaryIcon = cropToContent(tempPic);
                mapsNotification.icon = resizeIcon(mapsNotification.secondaryIcon, DisplayDefaults.headerHeight, false);
            }
            if(mapsNotification.icon==null) {
                mapsNotification.icon = iconForText(ctx, instruction);

            }

            }
        }
            catch (Exception e) {
                e.printStackTrace();
            }

        try {
            // Runs for the same packages right after the previous block and replaces its
            // instruction, using bigText's first line and " - ". Example: title "300 m" and
            // bigText "Turn left\nMain St" give "300 m - Turn left". The earlier instruction thus
            // survives only in the keyword icon lookup above.
            if ((sbn.getPackageName().equals(NavigationApps.hereMaps) || sbn.getPackageName().equals(NavigationApps.geoveloApp) ) && hasExtras==true) {
                String header = "null";
                if(sbn.getNotification().extras.getCharSequence("android.title")!=null) {
                    header = sbn.getNotification().extras.getCharSequence("android.title").toString();
                }
                String subheader = "null";
                if(sbn.getNotification().extras.getCharSequence("android.bigText")!=null) {
                    subheader = sbn.getNotification().extras.getCharSequence("android.bigText").toString();
                }

                if(!subheader.equals("null")) {
                    String[] parts = subheader.split("\n");
                    subheader = parts[0];

                }


                if (header.equals("null") || subheader.equals("null")) {
                    if (header.equals("null")) {
                        if (subheader.equals("null")) {
                            instruction = "";
                        } else {
                            instruction = subheader;
                        }
                    } else {
                        instruction = header;
                    }
                } else {
                    instruction = header + " - " + subheader;

                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

      try {
          // For this package the instruction becomes the second and third words of the title, each
          // with a leading space, then '·' and the text. Example: title "In 200 m turn" gives "
          // 200 m·" plus the text, which parseNotificationText later splits again on '·'.
          if (sbn.getPackageName().equals(NavigationApps.calimotoApp) && hasExtras==true) {
              String header = "null";
              if (sbn.getNotification().extras.getCharSequence("android.title") != null) {
                  header = sbn.getNotification().extras.getCharSequence("android.title").toString();
              }
              String subheader = "null";
              if (sbn.getNotification().extras.getCharSequence("android.text") != null) {
                  subheader = sbn.getNotification().extras.getCharSequence("android.text").toString();
              }

              String[] words = header.split(" ");
              String cleanedHeader = "";

              for (int w = 1; w < Math.min(3, words.length); w++) {
                  cleanedHeader = cleanedHeader + " " + words[w];

              }

              instruction = cleanedHeader + "·" + subheader;

              if (mapsNotification.icon == null) {
                  mapsNotification.icon = iconForText(ctx, instruction);

              }


          }
      } catch (Exception e) {

          e.printStackTrace();
      }

        try {

        // A still-blank instruction takes android.text, stripped; a missing text throws and is
        // only logged.
        if (instruction.trim().length() == 0 && hasExtras==true) {
                String text = sbn.getNotification().extras.getCharSequence("android.text").toString();
            text = MapsNotificationReader.stripSpaces(text);
            instruction = text;
            if (mapsNotification.icon == null) {
                mapsNotification.icon = iconForText(ctx, instruction);

            }
        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (MapsNotificationReader.stripSpaces(instruction).length()==0) {
            // The default_instruction string makes sure the instruction is non-empty for all the
            // splitting and comparisons below.
            instruction = ctx.getString(StringIds.default_instruction);
        }

        try {
            // The last icon fallback is the bundled iconDollar. For the first package constant of
            // the opening check it also mutes the notification, which turns off voice output and
            // distance-based vibration.
            if (mapsNotification.icon==null) {
                Bitmap tempPic = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconDollar);

                tempPic = resizeIcon(tempPic, DisplayDefaults.headerHeight, false);
                mapsNotification.icon = tempPic;
                if(sbn.getPackageName().equals(NavigationApps.googleMaps)) {
                    mapsNotification.muted = true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // a title that holds only a distance gets the text appended
        try{
            if (sbn.getNotification().extras != null) {

                // Runs for every package after all other choices and can override them. Example:
                // title "1,2 km" strips to "km", a known unit, so the instruction becomes "1,2 km
                // - " plus the text. An empty title also qualifies; a null title throws and leaves
                // the instruction as it was.
                CharSequence title = sbn.getNotification().extras.getCharSequence("android.title");
                String badString = "[\\., 0123456789]";
                String titleClean = title.toString().replaceAll(badString, "");
                titleClean = MapsNotificationReader.stripSpaces(titleClean);
                int distanceUnitFound = MapsNotificationReader.findDistanceUnit(ctx, titleClean);
                if (title.length() == 0 || distanceUnitFound >= 0) {
                    instruction = sbn.getNotification().extras.getCharSequence("android.title") + " - " + sbn.getNotification().extras.getCharSequence("android.text");
                }
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }


        try {
            if (mapsNotification.icon != null) {

                // iconHash is a 10-character hash of the icon's PNG, taken before the resize below.
                // iconBase64 is the Base64 PNG that is sent, padded to a headerHeight square when
                // needed.
                mapsNotification.iconHash = hashBitmap(mapsNotification.icon);

                Bitmap pictureToBeSend = mapsNotification.icon;
                // Padding with the canvas method makes the sent picture exactly headerHeight
                // square without distorting it; a picture already that size is sent as is.
                if (pictureToBeSend.getHeight() != DisplayDefaults.headerHeight || mapsNotification.icon.getWidth() != DisplayDefaults.headerHeight) {
                    pictureToBeSend = resizeIcon(mapsNotification.icon, DisplayDefaults.headerHeight, true);
                }
                mapsNotification.iconBase64 = encodeBitmapBase64(pictureToBeSend, Bitmap.CompressFormat.PNG, 100);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (instruction != null) {
            Log.i("readMapsNotification", instruction);
        } else {
            Log.i("readMapsNotification", "NULL");
        }

        instruction = MapsNotificationReader.stripSpaces(instruction);

        // fullInstruction keeps the whole stripped instruction before parseNotificationText splits
        // off the distance.
        mapsNotification.fullInstruction = instruction;
        // parseNotificationText rewrites instruction and sets distanceText, distance and
        // distanceUnit; it must run before the tracker and vibration steps, which read those
        // fields.
        mapsNotification =   parseNotificationText(mapsNotification, ctx, sbn.getPackageName(), instruction, activeMapsTransport, notificationText);

        // On a new instruction the tracker takes this notification's distance and time as its
        // starting point; a repeated instruction keeps the earlier starting point.
        if(!distanceTracker.instruction.equals(mapsNotification.instruction)) {
            distanceTracker.instruction = mapsNotification.instruction;
            distanceTracker.distance = mapsNotification.distance;
            distanceTracker.timestamp = mapsNotification.timestamp;
        }
        // A sample is added only for a non-zero distance that differs from the tracker's. Right
        // after a reset the two are equal, so the first notification of an instruction adds no
        // sample; 0 also results when no distance was parsed.
        if (mapsNotification.distance != 0 && distanceTracker!=null) {
            synchronized (distanceTracker) {
                if (distanceTracker.distance != mapsNotification.distance) {
                    distanceTracker.addSample(mapsNotification.timestamp, mapsNotification.distance);
                }
            }
        }

            // Voice output runs after the tracker update because it reads secondsRemaining().
            mapsNotification = applyVoiceOutput(ctx, mapsNotification);

                String vibduration = "3";
                String vibdistance = "3";
        Log.i("sharedPref:",""+sharedPref);
                if (sharedPref!=null) {
                   vibduration = sharedPref.getString("preferences_listpref_vibduration", "3");
                    vibdistance = sharedPref.getString("preferences_listpref_vibdistance", "3");

                }
            Log.i("VIBRATION_CHECK:",""+instruction.toLowerCase());

                    try {


                        // For non-active, non-muted notifications a vibration is considered when
                        // 20 s or less remain, or else when the distance is above 0 and at most
                        // 100 m; applyVibration still acts only on a new instruction. Example: 150
                        // m with 15 s left qualifies, 150 m with 30 s left does not.
                        if (!mapsNotification.active && !mapsNotification.muted) {
                            double secondsRemaining =  MapsNotificationReader.distanceTracker.secondsRemaining();

                            Log.i("VIBRATION_CANDIDATE", "secondsRemaining:" + secondsRemaining + " " + vibduration + " " + mapsNotification.distance);

                            if (secondsRemaining <= 20) {
                                mapsNotification = applyVibration(ctx, mapsNotification);
                            } else if (mapsNotification.distance <= 100 && mapsNotification.distance!=0) {
                                mapsNotification = applyVibration(ctx, mapsNotification);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                try {
                    // For active notifications the trigger is a change in the text before the
                    // first '·' compared with the last message sent, so a previous
                    // WatchMessageBuilder.lastMessage must exist.
                    if (mapsNotification != null && WatchMessageBuilder.lastMessage != null && WatchMessageBuilder.lastMessage.instruction != null && mapsNotification.active) {
                        if (!WatchMessageBuilder.lastMessage.instruction.split("·")[0].equals(mapsNotification.instruction.split("·")[0])) {
                            mapsNotification = applyVibration(ctx, mapsNotification);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Notifications from this package whose instruction contains "min", "km/h" or
                // "Your trip :" are dropped by returning the previous message, which may be null;
                // voice, vibration and tracker state have already been updated for them.
                if (sbn.getPackageName().equals(NavigationApps.geoveloApp)) {
                    if (mapsNotification.instruction != null) {
                        if (mapsNotification.instruction.contains("min") || mapsNotification.instruction.contains("km/h") || mapsNotification.instruction.contains("Your trip :")) {
                            geoveloMapsPackage = true;
                        }
                    }
                }

                if (geoveloMapsPackage) {
                    Log.i("readMapsNotification", "discarding geoveloMapsPackage");
                    return WatchMessageBuilder.lastMessage;
                }

        // Caps the instruction at 50 characters plus "...", 53 in all: a 60-character instruction
        // keeps its first 50. fullInstruction still holds the whole text.
        if (mapsNotification.instruction.length()>50) {
            mapsNotification.instruction=mapsNotification.instruction.substring(0, 50)+"...";

        }

        // Diagnostic logging only; the result is not changed below.
        if (mapsNotification.icon!=null) {
            Log.i("MAPS NOTIFICATION", "ICON:" + mapsNotification.icon.getHeight()+"*"+mapsNotification.icon.getWidth());
        } else {
            Log.i("MAPS NOTIFICATION", "ICON:" + "[NULL]");
        }
        if (mapsNotification.distanceText!=null) {
            Log.i("MAPS NOTIFICATION", "DISTANCE:" + mapsNotification.distanceText);
        } else {
            Log.i("MAPS NOTIFICATION", "DISTANCE:" + "[NULL]");
        }
        if (mapsNotification.instruction!=null) {
            Log.i("MAPS NOTIFICATION", "INSTRUCTION:" + mapsNotification.instruction);
        } else {
            Log.i("MAPS NOTIFICATION", "INSTRUCTION:" + "[NULL]");
        }
        if (mapsNotification.arrivalTime!=null) {
            Log.i("MAPS NOTIFICATION", "ETA:" + mapsNotification.arrivalTime);
        } else {
            Log.i("MAPS NOTIFICATION", "ETA:" + "[NULL]");
        }
        if (mapsNotification.vibration!=null) {
            Log.i("MAPS NOTIFICATION", "VIB:" + mapsNotification.vibration);
        } else {
            Log.i("MAPS NOTIFICATION", "VIB:" + "[NULL]");
        }
        if (mapsNotification.vibrationPattern!=null) {
            Log.i("MAPS NOTIFICATION", "VIB PATTERN:" + mapsNotification.vibrationPattern);
        } else {
            Log.i("MAPS NOTIFICATION", "VIB PATTERN:" + "[NULL]");
        }


        return mapsNotification;

    }

    /**
     * Decides whether an announcement is due and updates the shared speech state; the DisplayData
     * passed in is returned. It needs the voice preference, TtsStatusBase.ttsStatus of 1, a
     * non-muted notification, WatchMessageBuilder.isMapsPresent and either launched or sentFirst,
     * then a running listener service and a current time past nextSpeechTime. Any exception is
     * logged and the notification returned as it is.
     */
    public static DisplayData applyVoiceOutput(Context ctx, DisplayData mapsNotification) {

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean voiceActivatedInApp = sharedPref.getBoolean("preferences_checkbox_voiceoutput", false);

            if (voiceActivatedInApp && TtsStatusBase.ttsStatus==1){
                if (!mapsNotification.muted && WatchMessageBuilder.isMapsPresent && (WatchMessageBuilder.launched || WatchMessageBuilder.sentFirst)) {




                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    boolean announcementChanged=false;

                    // A change is measured on the whole instruction for non-active notifications
                    // and on its part before the first '·' for active ones; a change re-arms the
                    // per-instruction announcements.
                    if  ((!mapsNotification.active && !lastVoiceInstruction.equals(mapsNotification.instruction))
                    || (mapsNotification.active && !lastVoiceInstruction.equals(mapsNotification.instruction.split("·")[0])) )

                                        {
                       announcementChanged=true;
                        announcedInRange=false;
                       timeWindowAnnounced=false;
                       lowTimeAnnounced=false;
                       finalAnnounced=false;
                       if (!mapsNotification.active) {
                           lastVoiceInstruction = mapsNotification.instruction;
                       } else {
                           lastVoiceInstruction = mapsNotification.instruction.split("·")[0];
                       }
                    }

                    String actionNotification=null;
                    double secondsRemaining =  MapsNotificationReader.distanceTracker.secondsRemaining();

                    Log.i("VOICE:", "secondsRemaining:" + secondsRemaining + " mapsNotification.distanceMeters:"+mapsNotification.distance+" file status: "+distanceAnnounced + " "+announcedInRange +timeWindowAnnounced +" "+lowTimeAnnounced);


                    // Both the service instance and nextSpeechTime gate every announcement below;
                    // without the service only an error is logged.
                    if (NotificationListenerService.getInstance() != null && Calendar.getInstance().getTimeInMillis() > nextSpeechTime) {
                        if (!mapsNotification.active) {

                        // For non-active notifications several announcements can fire in one call:
                        // the first-distance one, the far one and the two time-window ones are
                        // checked in sequence, and each that produces text moves nextSpeechTime
                        // forward from the current time.
                        if (distanceAnnounced == false) {
                            distanceAnnounced = true;
                            actionNotification = MapsNotificationReader.generateSpeakingString(ctx, mapsNotification,MapsNotificationReader.getRoundedDistance(ctx, mapsNotification.distance, mapsNotification.distanceUnit), 1);

                            if (actionNotification!=null) {
                                lastSpokenTime=Calendar.getInstance().getTimeInMillis();
                                nextSpeechTime = lastSpokenTime + (long)(MapsNotificationReader.announceIntervalSeconds*1000);
                            }

                        }
                        double distance=mapsNotification.distance;


                        // Example: a new instruction at 2000 m fires the far announcement once; at
                        // 1400 m, or on the same instruction again, it does not.
                        if (announcementChanged==true && distance>=1500 && finalAnnounced==false) {
                            finalAnnounced=true;
                            actionNotification = MapsNotificationReader.generateSpeakingString(ctx, mapsNotification,MapsNotificationReader.getRoundedDistance(ctx, distance, mapsNotification.distanceUnit), 0);

                            if (actionNotification!=null) {
                                lastSpokenTime=Calendar.getInstance().getTimeInMillis();
                                nextSpeechTime = lastSpokenTime + (long)(announceIntervalSeconds*1000);
                            }

                        }

                        // Example: 20 s remaining fires this window, 27 s or 16.9 s do not; once
                        // fired it stays off until the instruction changes.
                        if (timeWindowAnnounced==false && secondsRemaining<27 && secondsRemaining>=17) {
                            announcedInRange=true;
                            timeWindowAnnounced=true;

                            actionNotification = MapsNotificationReader.generateSpeakingString(ctx, mapsNotification, MapsNotificationReader.getRoundedDistance(ctx, mapsNotification.distance, mapsNotification.distanceUnit), 1);
                            if (actionNotification!=null) {
                                lastSpokenTime=Calendar.getInstance().getTimeInMillis();
                                nextSpeechTime = lastSpokenTime + (long)(MapsNotificationReader.announceIntervalSeconds*1000);
                            }

                        }
                        if (lowTimeAnnounced==false && secondsRemaining<=8 && secondsRemaining>=3) {
                            lowTimeAnnounced=true;

                            // The low-time announcement passes an empty distance and mode 2, so it
                            // carries no rounded distance.
                            actionNotification = MapsNotificationReader.generateSpeakingString(ctx,mapsNotification,"",2);
                            if (actionNotification!=null) {
                                lastSpokenTime=Calendar.getInstance().getTimeInMillis();
                                nextSpeechTime = lastSpokenTime + (long)(announceIntervalSeconds*1000);
                            }
                        }



                    } else {

                            // For active notifications only the first call and each instruction
                            // change are announced, using the text before the first '·' with
                            // voiceReplacements applied; finalAnnounced is set as well.
                            if (distanceAnnounced == false || announcementChanged==true) {
                                distanceAnnounced=true;
                                finalAnnounced=true;

                                String instruction = mapsNotification.instruction;

                                if (instruction != null) {
                                    actionNotification = instruction.split("·")[0];

                                    actionNotification = MapsNotificationReader.replaceVoiceWords(actionNotification);

                                    if (actionNotification != null) {
                                        lastSpokenTime=Calendar.getInstance().getTimeInMillis();
                                        nextSpeechTime = lastSpokenTime + (long)(MapsNotificationReader.announceIntervalSeconds*1000);
                                    }

                                }
                         }

                    }
                    } else {
                        Log.i("ERROR:", "NLService is NULL!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapsNotification;

    }


    /**
     * Logs its arguments and returns an empty string whatever the mode. Callers pass mode 0 for
     * the far announcement on a new instruction, mode 1 with a rounded distance for the
     * first-distance and 17 to 27 s announcements, and mode 2 with an empty distance for the 3 to
     * 8 s one.
     */
    public static String generateSpeakingString(Context ctx, DisplayData mapsNotification, String distanceRounded, int mode) {
        Log.i("VOICE:","generateSpeakingString type"+mode+" mapsNotification.instruction"+mapsNotification.instruction+" "+distanceRounded);

        return "";
    }

    /**
     * Chooses a vibration for a new instruction from the vibration duration preference: "1" sets
     * vibrationPattern "confirmation", "2" sets "nudge", and "3" matches the icon against the
     * left, right and straight reference lists, giving "L", "R" or "S", but only 3.5 s or more
     * after the previous vibration. lastInstruction is updated before the preference is checked,
     * and other preference values change nothing.
     */
    public static DisplayData applyVibration(Context ctx, DisplayData mapsNotification) {


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String vibrationDuration = sharedPref.getString("preferences_listpref_vibduration", "3");



        Log.i("VIBRATION:", "preferences_listpref_vibration:" + vibrationDuration + "lastVibrationInstruction:" + lastInstruction + "  instruction:" + mapsNotification.instruction);

        Calendar c = Calendar.getInstance();
        // Elapsed seconds as a float; 3000 ms since the last vibration gives 3.0, below 3.5, so
        // preference "3" skips this instruction.
        float lastVibrationSeconds = (float) ((c.getTimeInMillis() - lastVibrationTime) / 1000.0);

            if (!lastInstruction.equals(mapsNotification.instruction)) {
                    lastInstruction = mapsNotification.instruction;
                    if (vibrationDuration.equals("1")) {
                        Log.i("VIBRATION_ACTIVATE1:", vibrationDuration);
                        mapsNotification.vibrationPattern = "confirmation";
                        lastVibrationTime = Calendar.getInstance().getTimeInMillis();

                    } else if (vibrationDuration.equals("2")) {
                        Log.i("VIBRATION_ACTIVATE2:", vibrationDuration);

                        mapsNotification.vibrationPattern = "nudge";
                        lastVibrationTime = Calendar.getInstance().getTimeInMillis();
                    } else if (vibrationDuration.equals("3") && lastVibrationSeconds >= 3.5) {
                        Log.i("VIBRATION_ACTIVATE3:", vibrationDuration);

                        Bitmap originalIconCropped = null;
                        if (mapsNotification.secondaryIcon!=null) {
                            Log.i("VIBRATION:","originalIconCropped:"+mapsNotification.secondaryIcon.getHeight());
                            // The candidate is padded and scaled to a 16×16 square, the size a
                            // reference must have for bitmapDifference to score it below 1.0;
                            // secondaryIcon is preferred because it is the unscaled crop.
                            originalIconCropped = resizeIcon(mapsNotification.secondaryIcon, 16, true);
                        } else {
                            Log.i("VIBRATION:","icon:"+mapsNotification.icon.getHeight());
                            originalIconCropped = resizeIcon(mapsNotification.icon, 16, true);
                        }

                        for (Bitmap reference : (ArrayList<Bitmap>) leftIcons) {
                            // Each loop compares only while vibrationPattern is still empty, so
                            // the first reference within 0.1 decides, and left wins over right and
                            // right over straight; vibrationPattern must be non-null here.
                            if (mapsNotification.vibrationPattern.equals("")) {
                                double difference = bitmapDifference(originalIconCropped, reference);
                                Log.i("VIBRATION:", "difference left:" + difference);
                                if (difference <= 0.1) {
                                    mapsNotification.vibrationPattern = "L";
                                }
                            }
                        }

                        for (Bitmap reference : (ArrayList<Bitmap>) rightIcons) {
                            if (mapsNotification.vibrationPattern.equals("")) {
                                double difference = bitmapDifference(originalIconCropped, reference);
                                Log.i("VIBRATION:", "difference right:" + difference);
                                if (difference <= 0.1) {
                                    mapsNotification.vibrationPattern = "R";
                                }
                            }
                        }
                        for (Bitmap reference : (ArrayList<Bitmap>) straightIcons) {
                            if (mapsNotification.vibrationPattern.equals("")) {
                                double difference = bitmapDifference(originalIconCropped, reference);
                                Log.i("VIBRATION:", "difference straight:" + difference);
                                if (difference <= 0.1) {
                                    mapsNotification.vibrationPattern = "S";
                                }
                            }
                        }
                            // With no reference within tolerance, vibrationPattern stays empty and
                            // the vibration field is set to "S".
                            if (mapsNotification.vibrationPattern.equals("")) {
                                mapsNotification.vibration = "S";
                        }
                        lastVibrationTime = Calendar.getInstance().getTimeInMillis();

                    }
            }


        return mapsNotification;
    }

    /**
     * Formats distanceMeters for speech, metric for unit codes 0 and 3 and imperial otherwise, each
     * value with the distance_units word of the unit it is given in.
     */
    public static String getRoundedDistance(Context ctx, double distanceMeters, int unit) {

        String extractedDistanceFull=ctx.getResources().getString(StringIds.distance_units);
        extractedDistanceFull=extractedDistanceFull.toLowerCase();
        // distance_units is read as '/'-separated words: index 0 for kilometres, 1 for miles, 2
        // for feet and 3 for metres, as used below.
        String[] extractedDistanceArray = extractedDistanceFull.split("/");

        String distance;


        if (unit!=0 && unit!=3) {
            double distanceMiles = distanceMeters / 1609.34;
            double distanceFeet = distanceMeters / 0.3048;
            // Example: 100 m is 0.062 mi, below 0.1, so feet are used: 328 ft rounds to the
            // nearest 50 as (328 + 25) / 50 · 50 = 350. 500 m is 0.31 mi and becomes "0.3".
            if (distanceMiles>=0.1) {
                // DecimalFormat follows the default locale, so the decimal mark may be a comma,
                // and "#.#" drops a trailing zero: 2.0 becomes "2".
                DecimalFormat df = new DecimalFormat("#.#");
                String distF = df.format(distanceMiles);
                distance=distF+" "+stripSpaces(extractedDistanceArray[1]);
            }
            else {
                int distF = (((int)distanceFeet+25)/50)*50;
                distance=(int)Math.round((double)distF)+" "+stripSpaces(extractedDistanceArray[2]);
            }
        } else if (distanceMeters<=300) {
            // Up to 300 m the value is rounded to the nearest 10 with integer arithmetic: 247
            // gives (247 + 5) / 10 · 10 = 250.
            distanceMeters = (((int)distanceMeters+5)/10)*10;
            distance=(int)Math.round(distanceMeters)+" "+stripSpaces(extractedDistanceArray[3]);
        }
        else if (distanceMeters<=1000) {
            // Above 300 m and up to 1000 m it is rounded to the nearest 50: 720 gives 700 and 730
            // gives 750.
            distanceMeters = (((int)distanceMeters+25)/50)*50;
            distance=(int)Math.round(distanceMeters)+" "+stripSpaces(extractedDistanceArray[3]);
        }
        else {
            // Above 1000 m the value is said in kilometres with one decimal: 1260 m becomes "1.3".
            DecimalFormat df = new DecimalFormat("#.#");
            String distF = df.format(distanceMeters / 1000);
            distance=distF+" "+stripSpaces(extractedDistanceArray[0]);
        }

        Log.i("VOICE:","getDistanceRounded  distanceMeters:"+distanceMeters+" distance:"+distance);

        return distance;


    }

    /**
     * Accepts an optional sign, digits and at most one '.', with at least one digit at the end:
     * "12", "-3.5" and ".5" match, while "12.", "1,5", "" and null do not.
     */
    public static boolean isNumber(String str) { return str != null && str.matches("[-+]?\\d*\\.?\\d+");}


    /**
     * Maps the notification icon to a bundled file name. Active notifications get
     * publictransport16.png and a missing icon gives destination_16.png. Otherwise a 16×16 padded
     * copy of secondaryIcon, or of icon, is looked up in iconFileNames and, failing that, compared
     * with every entry; the closest wins if its score is 0.1 or less, else "" is returned.
     * Example: a best score of 0.08 returns that entry's name, 0.12 returns "".
     */
    public static String iconToFileName(Context ctx, DisplayData mapsNotification) {

        String fileName="";
        double TOLERANCE=0.1;

        Log.i("iconToFileName:","mapsNotification.instruction"+mapsNotification.instruction);


        if (mapsNotification.active) {
            fileName="publictransport16.png";
        }
        else if(mapsNotification.icon==null) {
            fileName="destination_16.png";
        } else{
        Bitmap pic = mapsNotification.icon;
        if (mapsNotification.secondaryIcon!=null) {
            pic = resizeIcon(mapsNotification.secondaryIcon, 16, true);
        } else {
            pic = resizeIcon(mapsNotification.icon, 16, true);
        }
        fileName = (String) iconFileNames.get(pic);
        if (fileName!=null) {
            Log.i("iconToFileName:","meaningFromGet:"+fileName);
        } else {
            double best = 1;
            fileName = "";
            for (Object o : iconFileNames.entrySet()) {
                Map.Entry pair = (Map.Entry) o;
                String fileNameOfEntry = (String) pair.getValue();

                double difference = bitmapDifference(pic, (Bitmap) pair.getKey());
                Log.i("iconToFileName:","difference:"+difference+" fileNameOfEntry:"+fileNameOfEntry);
                // Strict < keeps the first of equally close entries in insertion order, and with
                // best starting at 1 an entry of another size, scored 1.0, is never chosen.
                if (difference < best) {
                    fileName = fileNameOfEntry;
                    best = difference;
                }
            }
            if (best > TOLERANCE) {
                fileName = "";
            }

        }

        }
        return fileName;
    }

    /**
     * Rebuilds the bitmap-to-file-name table from raw resources; the clear makes a repeated call
     * replace the entries rather than add to them. Several bitmaps, such as an icon and its _alt
     * variant, map to the same file name. An entry whose decoded size is not 16×16 always scores
     * 1.0 in iconToFileName and can never be chosen there.
     */
    public static void loadIconNames(Context ctx) {
        iconFileNames.clear();


        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.head_towards)), "head_towards_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.continue_straight)), "continue_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.merge)), "merge_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_left)), "normal_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_left)), "slight_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_left)), "sharp_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left1)), "exit_left1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left2)), "exit_left2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left3)), "exit_left3_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_right)), "normal_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_right)), "slight_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_right)), "sharp_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right1)), "exit_right1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right2)), "exit_right2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right3)), "exit_right3_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.uturn_left)), "uturn_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.uturn_right)), "uturn_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination)), "destination_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_left)), "destination_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_right)), "destination_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.ferry)), "ferry_16.png");

        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left1)), "roundabout_left1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left2)), "roundabout_left2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_left)), "roundabout_slight_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_left2)), "roundabout_slight_left2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_left)), "roundabout_sharp_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right1)), "roundabout_right1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right2)), "roundabout_right2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_right)), "roundabout_slight_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_right2)), "roundabout_slight_right2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_right)), "roundabout_sharp_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight1)), "roundabout_straight1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight2)), "roundabout_straight2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_turn_around1)), "roundabout_turn_around1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_turn_around2)), "roundabout_turn_around2_16.png");

        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.head_towards_alt)), "head_towards_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.continue_straight_alt)), "continue_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.merge_alt)), "merge_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_left_alt)), "normal_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_left_alt)), "slight_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_left_alt)), "sharp_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left1_alt)), "exit_left1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left2_alt)), "exit_left2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_left3_alt)), "exit_left3_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.normal_right_alt)), "normal_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.slight_right_alt)), "slight_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.sharp_right_alt)), "sharp_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right1_alt)), "exit_right1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right2_alt)), "exit_right2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.exit_right3_alt)), "exit_right3_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.uturn_left_alt)), "uturn_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.uturn_right_alt)), "uturn_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_alt)), "destination_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_left_alt)), "destination_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.destination_right_alt)), "destination_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.ferry_alt)), "ferry_16.png");

        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left1_alt)), "roundabout_left1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_left2_alt)), "roundabout_left2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_left_alt)), "roundabout_slight_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_left_alt)), "roundabout_sharp_left_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right1_alt)), "roundabout_right1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_right2_alt)), "roundabout_right2_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_slight_right_alt)), "roundabout_slight_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_sharp_right_alt)), "roundabout_sharp_right_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight1_alt)), "roundabout_straight1_16.png");
        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_straight2_alt)), "roundabout_straight2_16.png");

        iconFileNames.put(BitmapFactory.decodeStream(ctx.getResources().openRawResource(RawIcons.roundabout_turn_around)), "roundabout_turn_around_16.png");


    }

    public static void prepareResources(Context ctx) {
    }

    /**
     * Splits the instruction into the distance (distanceText, distance in metres, distanceUnit as
     * unit code) and the remaining text. Non-active notifications expect the distance at the start;
     * active ones take it from parentheses after the last '·'. An exception keeps what was set so
     * far, and distanceText is at least "".
     */
    private static DisplayData parseNotificationText(DisplayData mapsNotification, Context ctx, String packageName, String instructionStr, boolean active,String notificationText) {

        int distanceUnitFound=-1;
        String rawMessage=instructionStr;
        // distanceText starts as "" so callers get a non-null string even when no distance is
        // found.
        mapsNotification.distanceText="";
        mapsNotification.instruction = instructionStr;

        try {
            if (!active) {

                // Example with the unit attached: "200m Turn left" has its first separator at 4,
                // the first letter of "200m" at 3 and the unit "m". The text is rebuilt as "200 m
                // Turn left", so after the +1 shift distanceText is "200 m", and the instruction,
                // cut at 5 in the original text, is "Turn left".
                int separatorPos = indexOfSeparator(rawMessage, 0);
                if (separatorPos>-1) {
                    String distanceString = rawMessage.substring(0, separatorPos);
                    Pattern regex = Pattern.compile("\\p{Alpha}");
                    Matcher ascii = regex.matcher(distanceString);
                    int posOfMeterWordStart = 0;
                    boolean foundFirst = false;

                    if (ascii.find()) {
                        foundFirst=true;
                        posOfMeterWordStart = ascii.start();
                    }

                    // A letter at position 0 means the first word is not a number with an attached
                    // unit, so, like a first word with no letter at all, it goes to the
                    // second-word check below.
                    if (foundFirst && posOfMeterWordStart>=1) {

                         String distanceUnitCheck = rawMessage.substring(posOfMeterWordStart, separatorPos);


                        distanceUnitCheck = stripSpaces(distanceUnitCheck);
                        Log.i("Separator", "distanceUnitFound check in first string:'" + distanceUnitCheck + "'");

                        distanceUnitFound = findDistanceUnit(ctx, distanceUnitCheck);
                        if (distanceUnitFound >= 0) {
                            String destinationString = rawMessage.substring(0, posOfMeterWordStart);

                            destinationString += " " + rawMessage.substring(posOfMeterWordStart, rawMessage.length());
                            String messageString = rawMessage;

                            separatorPos += 1;

                            mapsNotification.distanceText = extractDistanceText(destinationString, separatorPos);
                            messageString = stripLeadingSeparator(messageString, separatorPos);
                            mapsNotification.instruction = messageString;
                            mapsNotification.distanceUnit = distanceUnitFound;
                            mapsNotification.distance = parseDistanceMeters(mapsNotification.distanceText, distanceUnitFound);

                        }
                    } else {

                        // Example with a separate unit: "200 m - Turn left" checks the text
                        // between the first and second separators, " m", stripped to "m".
                        // distanceText becomes "200 m", and the remainder "- Turn left" loses its
                        // leading dash to give "Turn left".
                        int posBeforeLastMeterSeparator = separatorPos+1;
                        separatorPos = indexOfSeparator(rawMessage, posBeforeLastMeterSeparator);
                        if (separatorPos > -1) {
                            String distanceUnitCheck = rawMessage.substring(posBeforeLastMeterSeparator - 1, separatorPos);
                            distanceUnitCheck = MapsNotificationReader.stripSpaces(distanceUnitCheck);
                            Log.i("Separator", "distanceUnitFound check in second string:'" + distanceUnitCheck + "'");

                            distanceUnitFound = findDistanceUnit(ctx, distanceUnitCheck);
                            if (distanceUnitFound >= 0) {
                                mapsNotification.distanceText = extractDistanceText(rawMessage, separatorPos);
                                mapsNotification.instruction = stripLeadingSeparator(rawMessage, separatorPos+1);
                                mapsNotification.distanceUnit = distanceUnitFound;
                                mapsNotification.distance = parseDistanceMeters(mapsNotification.distanceText, distanceUnitFound);
                            }
                        }
                    }
                }

            } else {
                String smallestDistance = "";
                String secondOption = rawMessage;
                String secondOptionCandidate = null;

                // Example: "Bus 5 · 12:30 (300 m)" gives distanceText "300 m", eta "12:30" and
                // instruction "Bus 5". Without a '·', notificationText is searched. With neither,
                // the null candidate throws, and the catch keeps distanceText "" and the
                // instruction unchanged.
                int posBullet = secondOption.lastIndexOf("·");
                if (posBullet >= 0) {
                    secondOptionCandidate =  secondOption.substring(posBullet);
                } else if (notificationText!= null && !notificationText.isEmpty()) {
                    secondOptionCandidate = notificationText;
                }



                int posDstStart = secondOptionCandidate.indexOf("(");
                int posDstEnd = secondOptionCandidate.indexOf(")", posDstStart+1);

                if (posDstStart >= 0 && posDstEnd >=0) {
                    smallestDistance = secondOptionCandidate.substring(posDstStart+1, posDstEnd);

                    String messageWithoutDistance = "";
                    // The parenthesised text counts as a distance if it holds a digit or the
                    // distance_marker word. Otherwise the instruction is the whole message and the
                    // distanceText is empty.
                    if (smallestDistance.matches(".*[0123456789].*") || smallestDistance.toLowerCase().indexOf(ctx.getResources().getString(StringIds.distance_marker).toLowerCase()) >= 0) {
                        messageWithoutDistance = secondOption.replace("(" + smallestDistance + ")", "");

                        posBullet = secondOption.lastIndexOf("·");
                        if (posBullet >= 0) {
                            // The parentheses were found after the last '·', so removing them
                            // leaves the text before posBullet unshifted and posBullet still marks
                            // the dot in messageWithoutDistance, unless the same parenthesised
                            // text also appears earlier.
                            mapsNotification.eta = messageWithoutDistance.substring(posBullet + 1);
                            mapsNotification.eta = stripSpaces(mapsNotification.eta);
                            messageWithoutDistance = messageWithoutDistance.substring(0, posBullet);
                        }
                        // This relies on eta being null on entry. Without a '·', eta is taken from
                        // notificationText with the parenthesised part removed.
                        if (mapsNotification.eta==null) {
                            mapsNotification.eta = stripSpaces(notificationText.replace("(" + smallestDistance + ")", ""));
                        }



                        mapsNotification.distanceText = MapsNotificationReader.stripSpaces(smallestDistance);
                        mapsNotification.instruction = MapsNotificationReader.stripSpaces(messageWithoutDistance);
                    } else {
                        mapsNotification.distanceText = "";
                        mapsNotification.instruction = rawMessage;
                    }
                }
            }

            // For this package the instruction is split again on '·': the part before the first
            // dot becomes distanceText, with "kilometers" replaced before "meters" so it turns
            // into "km" rather than "kilom", and the part after it, up to any second dot, becomes
            // the instruction. Without a '·' the index throws, which keeps the earlier values and
            // skips the spacing step below.
            if (packageName.equals(NavigationApps.calimotoApp)) {
                String[] instructionsParts = rawMessage.split("·");
                mapsNotification.distanceText= instructionsParts[0].replace("kilometers","km").replace("meters","m");
                String instr=instructionsParts[1];
                mapsNotification.instruction = instr;
            }

            // A space is inserted between a digit and a following letter: "200m" becomes "200 m"
            // and "1.2km" becomes "1.2 km"; existing spaces are left alone.
            mapsNotification.distanceText = mapsNotification.distanceText.replaceAll("(?<=[0-9])(?=[A-Za-z])", " ");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapsNotification;
    }


    /**
     * Looks the word up, ignoring case and as an exact match, in the distance_units resource words
     * followed by km, mi, ft, m and yd, and returns the first matching index folded with % 5, or
     * -1. The fold maps the appended words to 0 to 4 only when distance_units splits into a
     * multiple of five parts; parseDistanceMeters treats 0 as km, 1 as miles, 2 as feet, 4 as
     * yards and any other code as metres. Resource words come first, so they win over the appended
     * ones.
     */
    private static int findDistanceUnit(Context ctx, String lastWord) {
        int distanceUnitFound = -1;
        String distanceUnitFullCheck = ctx.getResources().getString(StringIds.distance_units) + " / km / mi / ft / m / yd ";

        distanceUnitFullCheck = distanceUnitFullCheck.toLowerCase();
        String[] allDistanceUnits = distanceUnitFullCheck.split("/");

        Log.i("Separator", "distanceUnitFound:'" + lastWord + "'");

        for (int p = 0; p < allDistanceUnits.length; p++) {
            String unitF = allDistanceUnits[p];
            unitF = MapsNotificationReader.stripSpaces(unitF);
            if (unitF.equals(lastWord.toLowerCase())) {
                distanceUnitFound = p % 5;
                Log.i("Separator", ":" + unitF + "==" + lastWord);
                break;
            }

        }

        return distanceUnitFound;
    }

    /**
     * Returns the text before posOfMeterSeparator, stripped; a position of 0 or less gives "", and
     * a position past the end makes substring throw, which is logged and also gives "".
     */
    private static String extractDistanceText(String text, int posOfMeterSeparator) {
        String distanceString = "";
        try {
            if (posOfMeterSeparator > 0) {
                distanceString = text.substring(0, posOfMeterSeparator);
                distanceString = MapsNotificationReader.stripSpaces(distanceString);
                Log.i("INFO", "posOfMeterSeparator" + " distance String:" + distanceString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distanceString;
    }

    /**
     * Drops the first posOfMeterWordEnd characters and strips the rest, then removes one leading
     * hyphen or dash from U+2010 to U+2013. Only one is removed: "-- x" becomes "- x". A position
     * of 0 or less skips the cut but still removes a leading dash.
     */
    private static String stripLeadingSeparator(String text, int posOfMeterWordEnd) {

        try {
            if (posOfMeterWordEnd > 0) {
                text = text.substring(posOfMeterWordEnd, text.length());
                text = MapsNotificationReader.stripSpaces(text);
            }
            if (text.length() >= 1 && "-\u2010\u2011\u2012\u2013-\u2013".indexOf(text.charAt(0)) != -1) {
                text = text.substring(1, text.length());
                text = MapsNotificationReader.stripSpaces(text);
            }

            Log.i("INFO", "posOfMeterSeparator" + " message String:" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Converts the first whitespace-separated token to metres and returns 0 when it does not
     * parse. A token of four characters or fewer treats commas as decimal points, a longer one as
     * thousands separators: "1,2" is 1.2 but "1,200" is 1200. Unit code 0 multiplies by 1000, 1 by
     * 1609.34, 2 by 0.3048, 4 by 0.9144 and any other by 1. Text with leading whitespace yields an
     * empty first token and therefore 0.
     */
    private static double parseDistanceMeters(String rawDistance, int distanceUnitFound) {
        double distanceOriginal = 0;
        double distanceMeters = 0;
        try {

            String[] arrSplit = rawDistance.split("\\s+");
            rawDistance = arrSplit[0];
            if (rawDistance.length() <= 4) {
                rawDistance = rawDistance.replaceAll(",", ".");

            } else {
                rawDistance = rawDistance.replaceAll(",", "");
            }
            distanceOriginal = Double.parseDouble(rawDistance);

            if (distanceUnitFound == 0) {
                distanceMeters = distanceOriginal * 1000;
            } else if (distanceUnitFound == 1) {
                distanceMeters = distanceOriginal * 1609.34; //miles
            } else if (distanceUnitFound == 2) {
                distanceMeters = distanceOriginal * 0.3048; //feet
            } else if (distanceUnitFound == 4) {
                distanceMeters = distanceOriginal * 0.9144; //yards
            } else {
                distanceMeters = distanceOriginal;
            }
            Log.i("distanceStringToMeters", "distanceOriginal:" + distanceOriginal + " :" + distanceMeters);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return distanceMeters;
    }

    /**
     * Reference bitmaps for applyVibration, filled once by readMapsNotification; a match in
     * leftIcons gives "L", in rightIcons "R" and in straightIcons "S".
     */
    private static ArrayList leftIcons = new ArrayList();
    private static ArrayList rightIcons = new ArrayList();
    private static ArrayList straightIcons = new ArrayList();
    /**
     * Bitmap-to-file-name table for iconToFileName; as a LinkedHashMap it iterates in insertion
     * order, which decides ties.
     */
    private static LinkedHashMap iconFileNames = new LinkedHashMap();
    private static LinkedHashMap extraIconNames = new LinkedHashMap();

    /**
     * Word-to-spoken-form table used by replaceVoiceWords, which looks words up lowercased and
     * without punctuation, so only keys in that form can match.
     */
    private static LinkedHashMap voiceReplacements = new LinkedHashMap();


    /**
     * Flips to true at the start of the one-time loading in readMapsNotification; nothing in this
     * class sets it back.
     */
    private static boolean iconsLoaded = false;


    /**
     * Returns the absolute index of the first whitespace, no-break space, hyphen or en dash at or
     * after offset; Character.isWhitespace excludes U+00A0, so it is tested separately. With no
     * separator, or an offset past the end (the exception is logged), the result is offset - 1,
     * which is -1 only for offset 0. Example: "200 m - x" from offset 4 returns 5.
     */
    public static int indexOfSeparator(String rawMessage, int offset) {
        String messageCandidate = "";
        int posOfMeterSeparator = -1;
        try {
            messageCandidate = rawMessage.substring(offset);
            for (int i = 0; i < messageCandidate.length(); i++) {

                if (
                        Character.isWhitespace(messageCandidate.charAt(i))
                                || messageCandidate.charAt(i) == '\u00A0'
                                || messageCandidate.charAt(i) == '-'
                                || messageCandidate.charAt(i) == '\u2013'
                ) {

                    posOfMeterSeparator = i;
                    break;
                }


            }
        } catch (Exception e) {
            e.printStackTrace();


        }
        return posOfMeterSeparator + offset;

    }

    /**
     * Compresses the bitmap to PNG, which is lossless so the quality of 100 has no effect, and
     * hashes those bytes with hashBytes; null gives "".
     */
    public static String hashBitmap(Bitmap bitmap) {
        String ret = "";
        if(bitmap!=null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            ret = hashBytes(byteArray);
        }
        return ret;
    }

    /**
     * Returns the first 10 characters of the Base64 form of the SHA-256 digest; the 32-byte digest
     * encodes to 44 characters, so the cut always leaves 10. '/' becomes '_', leaving only
     * letters, digits, '+' and '_'. A missing SHA-256 provider is logged and gives "".
     */
    public static String hashBytes(byte[] bytes) {
        String ret = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            digest.update(bytes);
            byte [] hashedBytes = digest.digest();
            ret = Base64.encodeToString(hashedBytes, Base64.DEFAULT);
            ret = ret.substring(0, Math.min(ret.length(), 10));
            ret=ret.replace('/','_');
            ret=ret.replace('?','_');
            ret=ret.replace('*','_');

        } catch ( NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }




    /**
     * Trims characters up to U+0020 from both ends, then deletes every no-break space, inner ones
     * included, so a no-break space between "1" and "km" disappears and gives "1km". Because trim
     * runs first, a plain space next to a no-break space at an end can survive. A null text
     * throws.
     */
    public static String stripSpaces(String text) {
        text = text.trim();
        text = text.replace("\u00A0", "");
        return text;
    }

    /**
     * Compresses with the given format and quality and encodes with Base64.DEFAULT, which inserts
     * line breaks every 76 characters and ends with a newline; null gives "".
     */
    public static String encodeBitmapBase64(Bitmap bitmap, Bitmap.CompressFormat compressionFormat, int quality) {
        String ret="";
        if (bitmap != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(compressionFormat, quality, output);

            ret = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
        }
        return ret;


    }


    /**
     * Rewrites the text word by word for speech: each space-separated part, lowercased and
     * stripped of , . ( ) and /, is the lookup key, and a hit replaces the key inside the part
     * ignoring case, keeping its punctuation. Example: with "st" mapped to "street", "Main St."
     * becomes "Main street.". Parts are rejoined with one space each and the trailing space
     * removed, so empty text returns "".
     */
    public static String replaceVoiceWords(String text) {
        String[] instructionsParts = text.split(" ");
        String messageMaybeReplaced="";
        for (String part: instructionsParts) {
            String partWithoutPunctuation = part.replace(",","").replace(".","").replace("(","").replace(")","").replace("/","").toLowerCase();
            String replacementString = (String)voiceReplacements.get(partWithoutPunctuation);
            if (replacementString!=null) {
                    part = part.replaceAll("(?i)" + partWithoutPunctuation, replacementString);
                Log.i("VOICE:","replaced "+part+" by "+replacementString);
            }
            messageMaybeReplaced += part+" ";
        }
        if (messageMaybeReplaced.length()>=1) {
            messageMaybeReplaced = messageMaybeReplaced.substring(0, messageMaybeReplaced.length() - 1);
        }
        text=messageMaybeReplaced;

        return text;
    }
}

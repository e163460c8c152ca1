/*
 * Lists the material group types, each with a display name, a numeric id, a tab icon and a move
 * flag, and offers lookups by name or id plus tests for grouping.
 */
package me.welvilix.newgirl.ui.drawmodel;

import me.welvilix.newgirl.R;

/**
 * 功用：GroupModel-type
 */
public enum DrawItemType {

    /**
     * The ids are not contiguous; isPaopao relies on HAT through TEXT having ids above 12.
     */
    EMOJI("Emoji", 2, R.drawable.tab_emoji, false),
    BROW("Brow", 3, R.drawable.tab_brow, true),
    EYE("Eye", 5, R.drawable.tab_eyes, true),
    FACE("Face", 6, R.drawable.tab_face, false),
    GLASSES("Glasses", 7, R.drawable.tab_glasses, true),
    HAIR("Hair", 8, R.drawable.tab_hair, false),
    HAND("Hand", 9, R.drawable.tab_hand, false),
    MOUTH("Mouth", 10, R.drawable.tab_mouth, true),
    NOSE("Nose", 11, R.drawable.tab_nose, true),
    HAT("Hat", 13, R.drawable.tab_hat, false),
    JEW("Jewelry", 14, R.drawable.tab_jewelry, false),
    BAG("Bag", 15, R.drawable.tab_bag, false),
    MUFFLER("Muffler", 16, R.drawable.tab_muffler, false),
    TEXT("Paopao", 17, R.drawable.tab_write, false);

    private String typeName;
    private int resId;
    private int id;
    private boolean moveFlag;

    /**
     * 功用：判断某type是否为【气泡】
     */
    public static boolean isPaopao(DrawItemType type) {
        // With the declared ids this is true for HAT, JEW, BAG, MUFFLER and TEXT, the five that
        // getPaopao returns, and false for e.g. BROW with id 3.
        return type.id > 12;
    }

    /**
     * 功用：判断某Face素材type是否为【脸部】
     */
    public static boolean isStandardFace(DrawItemType type) {
        // ResPagerAdapter keeps these four types out of its emoji page list.
        return (EYE.equals(type) || BROW.equals(type) || MOUTH.equals(type) || NOSE.equals(type));
    }

    /**
     * 功用：【泡泡】素材items(已排序)
     */
    public static DrawItemType[] getPaopao() {
        return new DrawItemType[]{HAT, JEW, BAG, MUFFLER, TEXT};
    }

    DrawItemType(String typeName, int id, int resId, boolean moveFlag) {
        this.typeName = typeName;
        this.resId = resId;
        this.moveFlag = moveFlag;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids live on the enum constants, so a change here holds for the whole process and changes
     * getDrawItemType(int) and isPaopao for every caller.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getResId() {
        return resId;
    }

    public boolean isMoveFlag() {
        return moveFlag;
    }

    /**
     * Scans by exact, case-sensitive name and returns the first match or null, e.g. Jewelry gives
     * JEW but JEW gives null.
     */
    public static DrawItemType getDrawItemType(String typeName) {
        DrawItemType typeModel = null;
        for (DrawItemType itemType : DrawItemType.values()) {
            if (itemType.getTypeName().equals(typeName)) {
                typeModel = itemType;
                break;
            }
        }
        return typeModel;
    }

    /**
     * Returns null for an id that no constant holds, such as 4 or 12.
     */
    public static DrawItemType getDrawItemType(int id) {
        DrawItemType typeModel = null;
        for (DrawItemType itemType : DrawItemType.values()) {
            if (itemType.getId() == id) {
                typeModel = itemType;
                break;
            }
        }
        return typeModel;
    }
}

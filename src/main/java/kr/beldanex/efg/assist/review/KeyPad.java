/*
 * Holds labelled key combinations, each a list of virtual-key codes with modifiers before the main
 * key, grouped into four button sections whose titles sit at the same positions in HEAD. The
 * fourth section is filled with F1 to F12 when the class loads, and external builds unlabelled
 * combinations for other keys. scan converts a single code to a scan code and returns 0 for codes
 * it does not know.
 */
package kr.beldanex.efg.assist.review;

/** Shortcut buttons as Windows virtual-key codes; scan() maps them to set-1 scan codes. */
final class KeyPad {
    final String label; final int[] keys;
    static final int SHIFT = 16, CTRL = 17, ALT = 18;
    static final String[] HEAD = {"편집 · 고객 PC의 클립보드 사용", "창과 탭 전환", "특수키와 이동", "기능키"};
    static final KeyPad[][] GROUPS = {
            {new KeyPad("복사", CTRL, 'C'), new KeyPad("붙여넣기", CTRL, 'V'), new KeyPad("잘라내기", CTRL, 'X'),
                    new KeyPad("전체 선택", CTRL, 'A'), new KeyPad("실행 취소", CTRL, 'Z'), new KeyPad("다시 실행", CTRL, 'Y'),
                    new KeyPad("저장", CTRL, 'S'), new KeyPad("찾기", CTRL, 'F')},
            {new KeyPad("Alt+Tab", ALT, 9), new KeyPad("Shift+Tab", SHIFT, 9), new KeyPad("다음 탭", CTRL, 9),
                    new KeyPad("이전 탭", CTRL, SHIFT, 9)},
            {new KeyPad("Enter", 13), new KeyPad("⌫", 8),
                    new KeyPad("Tab", 9), new KeyPad("Esc", 27),
                    new KeyPad("Home", 36), new KeyPad("End", 35),
                    new KeyPad("PgUp", 33), new KeyPad("PgDn", 34),
                    new KeyPad("←", 37), new KeyPad("↑", 38), new KeyPad("↓", 40),
                    new KeyPad("→", 39), new KeyPad("Insert", 45),
                    new KeyPad("Delete", 46), new KeyPad("Space", 32),
                    new KeyPad("메뉴", 93)},
            new KeyPad[12]};
    static { for (int i = 0; i < 12; i++) GROUPS[3][i] = new KeyPad("F" + (i + 1), 112 + i); }

    private KeyPad(String name, int... value) { label = name; keys = value; }
    /**
     * Key 0 gives null; Ctrl always comes before Shift, matching the order used in GROUPS.
     */
    static KeyPad external(int key, boolean ctrl, boolean shift) {
        if (key == 0) return null;
        return ctrl && shift ? new KeyPad("", CTRL, SHIFT, key) : ctrl ? new KeyPad("", CTRL, key) :
                shift ? new KeyPad("", SHIFT, key) : new KeyPad("", key);
    }
    /**
     * True for 33 to 40, which GROUPS labels PgUp, PgDn, End, Home and the arrows, and for Insert,
     * Delete and 메뉴.
     */
    static boolean extended(int key) {
        return key >= 33 && key <= 40 || key == 45 || key == 46 || key == 93;
    }
    /**
     * Example: F4 is 115, giving 0x3B + 3 = 0x3E.
     */
    static int scan(int key) {
        // F1..F10 have consecutive scan codes starting at 0x3B
        if (key >= 112 && key <= 121) return 0x3B + key - 112;
        return switch (key) {
            case 8 -> 0x0E; case 9 -> 0x0F; case 13 -> 0x1C;
            case 27 -> 1; case CTRL -> 0x1D; case SHIFT -> 0x2A;
            case ALT -> 0x38; case 32 -> 0x39; case 33 -> 0x49;
            case 34 -> 0x51; case 35 -> 0x4F; case 36 -> 0x47;
            case 37 -> 0x4B; case 38 -> 0x48; case 39 -> 0x4D;
            case 40 -> 0x50; case 45 -> 0x52; case 46 -> 0x53;
            // The letter cases cover only A, C, F, S, V, X, Y and Z, the letters used by the edit
            // shortcuts.
            case 93 -> 0x5D; case 65 -> 0x1E; case 67 -> 0x2E;
            case 70 -> 0x21; case 83 -> 0x1F; case 86 -> 0x2F;
            case 88 -> 0x2D; case 89 -> 0x15; case 90 -> 0x2C;
            // 122 and 123 are the F11 and F12 codes built in GROUPS, whose scan codes do not
            // follow on from F10.
            case 0x7A -> 0x57; case 0x7B -> 0x58; default -> 0;
        };
    }
}

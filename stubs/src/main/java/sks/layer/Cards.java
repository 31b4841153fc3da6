/*
 * Stand-in of the native engine sks-layer (see README): the simulated card reader. Its cards are described in
 * cards.properties beside this class; their state (PIN/PUK and attempts, label, containers, the selected card
 * and container, whether its PIN was accepted) lasts while the process runs; a wrong PIN, a blocked PIN or a
 * change of card forgets that the PIN was accepted, and the card's keys are used only after it (pin). The card
 * natives of com.taltavia.isd.sks.engine.Engine come here through SksLayer (ctx typed Object); the user is asked
 * through dalrenex.sksj, called by name as the engine does.
 */
package sks.layer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

public class Cards {
    static final int ERR_CANCELLED = 0x3E8, ERR_GPK = 0x3F6, ERR_INVALID_PASSWORD = 0x44C;
    // major codes as a card/Windows reports them: ISO 7816 status words, ERROR_CANCELLED, SCARD/NTE errors
    static final long SW_WRONG_CODE = 0x63C0, SW_BLOCKED = 0x6983, CANCELLED = 1223,
            SCARD_E_NO_SMARTCARD = (int) 0x8010000C, NTE_BAD_KEYSET = (int) 0x80090016;
    static final int MB_RETRYCANCEL = 0x05, MB_ICONEXCLAMATION = 0x30, IDOK = 1, IDRETRY = 4;
    private static final String[] CODE = {"PIN", "PUK"};
    private static final int BUF = 64;

    /** language of the messages (Engine.FLAG_LANG_RU 0, FLAG_LANG_EN 1), set by _set_lang */
    static volatile int lang;

    static class Card {
        String label, aux, reader;
        byte[] serial, stInfo;
        int prod, app, stOn, maxKey, maxHash, ftc, cur;
        boolean accepted; // its PIN was accepted in this process
        final String[] code = new String[2]; // PIN, PUK
        final int[] max = new int[2], left = new int[2];
        final List<Container> cons = new ArrayList<>(); // ids: FTC GPK containers first, then CryptoPro ones

        Card(Properties p, String k) {
            label = p.getProperty(k + "label");
            serial = HexFormat.of().parseHex(p.getProperty(k + "serial"));
            aux = p.getProperty(k + "aux");
            reader = p.getProperty(k + "reader");
            prod = Integer.parseInt(p.getProperty(k + "prod"));
            app = Integer.parseInt(p.getProperty(k + "app"));
            stOn = Integer.parseInt(p.getProperty(k + "safetouch"));
            stInfo = HexFormat.of().parseHex(p.getProperty(k + "safetouch.info"));
            maxKey = Integer.parseInt(p.getProperty(k + "gost.key"));
            maxHash = Integer.parseInt(p.getProperty(k + "gost.hash"));
            for (int i = 0; i < 2; i++) {
                String c = CODE[i].toLowerCase();
                code[i] = p.getProperty(k + c);
                max[i] = left[i] = Integer.parseInt(p.getProperty(k + c + ".attempts"));
            }
            for (String n : p.getProperty(k + "ftcgpk").split(",")) cons.add(new Container(n.trim()));
            ftc = cons.size();
            for (String n : p.getProperty(k + "cryptopro").split(",")) cons.add(new Container(n.trim()));
        }

        int certsMask() {
            int m = 0;
            for (Container c : cons)
                for (int s = 0; s < 4; s++) if (c.certs[s] != null) m |= 1 << s; // IDX_CERT_* bit of the slot
            return m;
        }

        byte[][] lsr() { // ITEM_CARD_* order
            return new byte[][]{label.getBytes(), serial, reader.getBytes(), stInfo, aux.getBytes()};
        }

        int[] itc() {
            return new int[]{prod, app, certsMask(), stOn, maxKey, maxHash};
        }
    }

    private static final List<Card> cards = new ArrayList<>();
    private static Card card;

    static {
        Properties p = new Properties();
        try (InputStream in = Cards.class.getResourceAsStream("cards.properties")) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        for (int i = 1; p.getProperty("card." + i + ".serial") != null; i++) cards.add(new Card(p, "card." + i + "."));
        card = cards.get(0);
    }

    /** the current container of the selected card, where the card providers (GPK_RSA, GPK_GOST) keep their keys */
    public static synchronized Container currentContainer() {
        return card.cons.get(card.cur);
    }

    /** the card's CryptoPro container, where CPRO2 keeps its keys of the card: the selected one, else the first */
    public static synchronized Container cryptoProContainer() {
        return card.cons.get(card.cur >= card.ftc ? card.cur : card.ftc);
    }

    // ---- PIN codes

    public static synchronized int _acceptCard(Object ctx) {
        Card c = card;
        byte[] pin = new byte[BUF];
        if (c.code[0].isEmpty()) { // no PIN yet: the user sets it
            ui("gui_accept_initial_pin", c.prod, 1, c.max[0], pin);
            if (pin[0] == 0) return cancelled(ctx);
            c.code[0] = str(pin);
            c.left[0] = c.max[0];
            c.accepted = true;
            return 0;
        }
        if (c.left[0] == 0) return blocked(ctx, 0);
        ui("gui_accept_pin", 1, c.left[0], t("Карта «%s» № %s", "Card '%s' No. %s", c.label, hex(c.serial)), pin);
        return pin[0] == 0 ? cancelled(ctx) : verify(ctx, c, 0, str(pin));
    }

    /** before a key of the card is used: asks for its PIN as _acceptCard does, unless it was accepted already */
    static synchronized int pin(Object ctx) {
        return card.accepted ? 0 : _acceptCard(ctx);
    }

    public static int _changeCardPIN(Object ctx) {
        return change(ctx, 0);
    }

    public static int _changeCardPUC(Object ctx) {
        return change(ctx, 1);
    }

    private static synchronized int change(Object ctx, int k) {
        Card c = card;
        if (c.left[k] == 0) return blocked(ctx, k);
        byte[] old = new byte[BUF], neu = new byte[BUF];
        ui("gui_change_pin", c.prod, k + 1, c.left[k], old, neu);
        if (old[0] == 0 || neu[0] == 0) return cancelled(ctx);
        int r = verify(ctx, c, k, str(old));
        if (r == 0) c.code[k] = str(neu);
        return r;
    }

    public static synchronized int _unblockCardPIN(Object ctx) {
        Card c = card;
        if (c.left[1] == 0) return blocked(ctx, 1);
        byte[] puk = new byte[BUF], pin = new byte[BUF];
        ui("gui_unlock_pin", c.prod, c.left[1], puk, pin);
        if (puk[0] == 0 || pin[0] == 0) return cancelled(ctx);
        int r = verify(ctx, c, 1, str(puk));
        if (r == 0) {
            c.code[0] = str(pin);
            c.left[0] = c.max[0];
        }
        return r;
    }

    /** compares code k (0 PIN, 1 PUK) as the card does: a match restores its attempts, a miss takes one */
    private static int verify(Object ctx, Card c, int k, String value) {
        if (k == 0) c.accepted = value.equals(c.code[0]);
        if (value.equals(c.code[k])) {
            c.left[k] = c.max[k];
            return 0;
        }
        int n = --c.left[k];
        return n > 0
                ? fail(ctx, ERR_INVALID_PASSWORD, SW_WRONG_CODE | n, t("Неверный %s, осталось попыток: %d", "Wrong %s, attempts left: %d", CODE[k], n))
                : fail(ctx, ERR_INVALID_PASSWORD, SW_BLOCKED, t("Неверный %1$s, %1$s заблокирован", "Wrong %1$s, %1$s is blocked", CODE[k]));
    }

    private static int blocked(Object ctx, int k) {
        return fail(ctx, ERR_GPK, SW_BLOCKED, t("%s заблокирован", "%s is blocked", CODE[k]));
    }

    private static int cancelled(Object ctx) {
        return fail(ctx, ERR_CANCELLED, CANCELLED, t("Операция отменена пользователем", "Operation cancelled by user"));
    }

    // ---- the card

    public static synchronized int _getCardType(Object ctx, int[] type) {
        type[0] = card.app;
        return 0;
    }

    public static synchronized int _getCardSerial(Object ctx, ByteArrayOutputStream serial) {
        serial.writeBytes(card.serial);
        return 0;
    }

    public static synchronized int _putCardLabel(Object ctx, byte[] label) {
        card.label = str(label);
        return 0;
    }

    /** bit 0: SafeTouch of the card; above it the IDX_I_PRVKEY_* algorithm of the current container's GOST key */
    public static synchronized int _get_prvkey_flags() {
        Container c = currentContainer();
        KeyPair kp = c.keys[Container.GOST_SIGN] != null ? c.keys[Container.GOST_SIGN] : c.keys[Container.GOST_KEYX];
        int alg = 0;
        if (kp != null) {
            PublicKey k = kp.getPublic();
            boolean p512 = k instanceof ECKey && ((ECKey) k).getParams() != null
                    && ((ECKey) k).getParams().getCurve().getField().getFieldSize() > 256;
            alg = p512 ? 3 : k.getAlgorithm().contains("2012") ? 2 : 1;
        }
        return (card.stOn & 1) | alg << 1;
    }

    public static synchronized int _getCardCertsExistenceMask(Object ctx, int[] mask) {
        mask[0] = card.certsMask();
        return 0;
    }

    public static synchronized int _getCurrentCardInfo(Object ctx, byte[][] info, int[] args) {
        System.arraycopy(card.lsr(), 0, info, 0, 5);
        System.arraycopy(card.itc(), 0, args, 0, 6);
        return 0;
    }

    /** info[ITEM_CARDS_*]: the byte[][] and int[] items of each card */
    public static synchronized int _getCardsInfo(Object ctx, Object[] info) {
        int n = cards.size();
        int[] b = {0, 1, 2, 6, 8}, i = {3, 4, 5, 7, 9, 10}; // ITEM_CARDS_* of the ITEM_CARD_* byte and int items
        for (int j : b) info[j] = new byte[n][];
        for (int j : i) info[j] = new int[n];
        for (int c = 0; c < n; c++) {
            byte[][] l = cards.get(c).lsr();
            int[] t = cards.get(c).itc();
            for (int j = 0; j < b.length; j++) ((byte[][]) info[b[j]])[c] = l[j];
            for (int j = 0; j < i.length; j++) ((int[]) info[i[j]])[c] = t[j];
        }
        return 0;
    }

    public static synchronized int _setCardByHandle(Object ctx, int handle, byte[] serial) {
        for (Card c : cards)
            if (c.prod == handle && Arrays.equals(c.serial, serial)) {
                if (c != card) card.accepted = false;
                card = c;
                return 0;
            }
        return fail(ctx, ERR_GPK, SCARD_E_NO_SMARTCARD, t("Карта %d/%s не найдена", "Card %d/%s not found", handle, hex(serial)));
    }

    // ---- containers

    /** flags: FLAG_CARD_CONTAINER_FTCGPK 0 or _CRYPTOPRO 1; res[ITEM_CARD_CONTAINER_*] */
    public static synchronized int _getCardContainers(Object ctx, int flags, Object[] res) {
        Card c = card;
        int from = flags == 1 ? c.ftc : 0, n = (flags == 1 ? c.cons.size() : c.ftc) - from;
        int[] ids = new int[n];
        byte[][][] items = new byte[5][n][];
        try {
            for (int i = 0; i < n; i++) {
                Container k = c.cons.get(ids[i] = from + i);
                for (int s = 0; s < 4; s++) // null: no key; empty: a key without its certificate
                    items[s][i] = k.keys[s] == null ? null : k.certs[s] == null ? new byte[0] : k.certs[s].getEncoded();
                items[4][i] = k.name.getBytes(StandardCharsets.UTF_8);
            }
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
        res[0] = ids;
        System.arraycopy(items, 0, res, 1, 5);
        return 0;
    }

    /** EngineWrapper passes the container id first, then flags 0 */
    public static synchronized int _setCardContainer(Object ctx, int id, int flags) {
        if (id < 0 || id >= card.cons.size()) return noContainer(ctx, id);
        card.cur = id;
        return 0;
    }

    /** removes the keys of container id that the FLAG_CARD_CONTAINER_SKIP_DELETE_* bits of flags don't keep */
    public static synchronized int _deleteCardContainer(Object ctx, int id, int flags) {
        Card c = card;
        if (id < 0 || id >= c.cons.size()) return noContainer(ctx, id);
        Container k = c.cons.get(id);
        // MessageUIYNCallback takes only the OK and Retry/Cancel button sets: Retry goes on, Cancel cancels
        int r = (Integer) ui("MessageBox",
                t("Удалить ключи контейнера «%s» на карте «%s»?\n«Повторить» — удалить, «Отмена» — оставить.",
                        "Delete the keys of container '%s' on card '%s'?\nRetry: delete them, Cancel: keep them.", k.name, c.label),
                t("Удаление ключей", "Deleting keys"), MB_RETRYCANCEL | MB_ICONEXCLAMATION);
        if (r != IDRETRY && r != IDOK) return cancelled(ctx);
        for (int s = 0; s < 4; s++)
            if ((flags & 1 << s) == 0) {
                k.keys[s] = null;
                k.certs[s] = null;
            }
        return 0;
    }

    private static int noContainer(Object ctx, int id) {
        return fail(ctx, ERR_GPK, NTE_BAD_KEYSET, t("Контейнер %d не найден на карте", "Container %d not found on the card", id));
    }

    // ---- helpers

    /** sets the ctx's major error code and message (SKSEngineCtx, by reflection) and returns ret */
    static int fail(Object ctx, int ret, long major, String msg) {
        try {
            ctx.getClass().getMethod("setMajorErrCode", long.class).invoke(ctx, major);
            ctx.getClass().getMethod("setErrMessage", byte[].class).invoke(ctx, (Object) msg.getBytes());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ret;
    }

    /** calls the static method of dalrenex.sksj as the engine does; its exceptions go on to the engine's caller */
    static Object ui(String name, Object... args) {
        try {
            ClassLoader l = Thread.currentThread().getContextClassLoader();
            Class<?> ui = Class.forName("dalrenex.sksj", true, l != null ? l : Cards.class.getClassLoader());
            for (Method m : ui.getMethods())
                if (m.getName().equals(name)) return m.invoke(null, args);
            throw new NoSuchMethodException("dalrenex.sksj." + name);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String t(String ru, String en, Object... args) {
        return String.format(lang == 1 ? en : ru, args);
    }

    /** the C string in b: up to its first 0 byte */
    private static String str(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n);
    }

    private static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }
}

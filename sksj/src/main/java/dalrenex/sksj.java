/*
 * Bridges numeric requests (message box style flags, card type and PIN number codes) to the
 * engine's callback handler, then hands the user's answers back as integers or zero-terminated
 * byte strings. Each PIN method maps its codes to a PinCodeCallback operation and code types, runs
 * it through handlePinCodeCallback, copies the entered pins into the caller's buffers with
 * convertToAcceptCode, and clears the callback's pins in a finally block. The card type packs the
 * product type in its low byte and permission bits in the next byte, which the private helpers
 * test.
 */
package dalrenex;

import com.taltavia.isd.sks.engine.Engine;
import com.taltavia.isd.sks.security.auth.callback.MessageUIYNCallback;
import com.taltavia.isd.sks.security.auth.callback.PinCodeCallback;
import com.taltavia.isd.sks.security.consts.PIN_NUMBER;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class sksj
{
	private static final Logger logger = LoggerFactory.getLogger(sksj.class);

	public static byte[][] get_ca_cers()
	{
		return EngineWrapper.getCACertificates();
	}

	public static int MessageBox(String lpText, String lpCaption, int uType)
	{
		logger.info("MessageBox " + uType);
		logger.info("caption '" + lpCaption + "'");
		logger.info("text '" + lpText + "'");

		// The low nibble picks the button set and the next nibble the icon, so uType 0x24 gives
		// optionType 4 and messageType 0x20.
		int optionType = uType & 0xF;	// button set bits
		int messageType = uType & 0xF0;	// icon bits

		MessageUIYNCallback mc = new MessageUIYNCallback(lpCaption, lpText, optionType, messageType);

		try
		{
			CallbackHandler handler = EngineWrapper.getCallbackHandler();

			handler.handle(new Callback[] {mc});
		}
		catch (Exception ex)
		{
			logger.error(ex.getClass() + " - " + ex.getMessage());
			// Any handler failure is reported to the caller as ID_ERR rather than thrown, so no
			// selection is read.
			return MessageUIYNCallback.ID_ERR;
		}

		int selection = mc.getSelection();

		logger.info("selection " + selection);

		return selection;
	}

	public static void gui_accept_initial_pin(int card_type, int pin_number, int attempts,
					byte[] pin)
		throws Throwable
	{
		logger.info("gui_accept_initial_pin " + card_type + " " + pin_number + " " + attempts);

		boolean lite = isAngara(card_type);
		// A PUK pin number asks for a PUK; every other pin number is treated as a plain PIN.
		int codeType = (pin_number == PIN_NUMBER.PUK_CODE) ? PinCodeCallback.PUK_CODE : PinCodeCallback.PIN_CODE;

		PinCodeCallback pc = new PinCodeCallback((lite) ? PinCodeCallback.INITIALIZE_LITE : PinCodeCallback.INITIALIZE, attempts, PinCodeCallback.UNUSED_CODE, codeType);

		try
		{
			handlePinCodeCallback(pc);

			convertToAcceptCode(pc.getNewPin(), pin);
		}
		finally
		{
			// Runs even when the handler or the copy throws, so entered pins do not stay in the
			// callback.
			pc.clearPins();
		}
	}

	public static void gui_accept_pin(int pin_number, int attempts, String reason, byte[] pin)
		throws Throwable
	{
		logger.info("gui_accept_pin " + pin_number + " " + attempts);
		logger.info("reason '" + reason + "'");

		int codeType = (pin_number == PIN_NUMBER.USER_CODE) ? PinCodeCallback.USER_CODE : PinCodeCallback.PIN_CODE;

		PinCodeCallback pc = new PinCodeCallback(reason, PinCodeCallback.ACCEPT, attempts, codeType, PinCodeCallback.UNUSED_CODE);

		try
		{
			handlePinCodeCallback(pc);

			convertToAcceptCode(pc.getPin(), pin);
		}
		finally
		{
			pc.clearPins();
		}
	}

	public static void gui_unlock_pin(int card_type, int attempts, byte[] pin, byte[] pin_new)
		throws Throwable
	{
		logger.info("gui_unlock_pin " + card_type + " " + attempts);

		boolean isRuToken = isRuToken(card_type);
		// A new-pin buffer of two or more bytes can hold at least one character plus the
		// terminator, so the dialog also asks for a new pin; a one-byte buffer means unlock only.
		int operation = (pin_new.length > 1) ? PinCodeCallback.UNLOCK_WITH_INIT : PinCodeCallback.UNLOCK;
		int acceptCodeType = (isRuToken) ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PUK_CODE;
		int initialCodeType = (isRuToken) ? PinCodeCallback.USER_CODE : PinCodeCallback.PIN_CODE;

		PinCodeCallback pc = new PinCodeCallback(operation, attempts, acceptCodeType, initialCodeType);

		try
		{
			handlePinCodeCallback(pc);

			convertToAcceptCode(pc.getPin(), pin);
			convertToAcceptCode(pc.getNewPin(), pin_new);
		}
		finally
		{
			pc.clearPins();
		}
	}

	public static void gui_change_pin(int card_type, int pin_number, int attempts,
					byte[] pin, byte[] pin_new)
		throws Throwable
	{
		logger.info("gui_change_pin " + card_type + " " + pin_number + " " + attempts);

		boolean isRuToken = isRuToken(card_type);
		boolean isAdmin = isAdmin(card_type);

		// For a RuToken with pin_number PUK_CODE this yields ADMIN_CODE to accept and ADMIN_CODE
		// as the new code, because any pin number other than PIN_CODE falls to the second branch
		// of the next mapping.
		int acceptCodeType = (PIN_NUMBER.PUK_CODE == pin_number) ? (isRuToken ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PUK_CODE)
				: (isAdmin ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PIN_CODE);
		int initialCodeType = (PIN_NUMBER.PIN_CODE == pin_number) ? (isRuToken ? PinCodeCallback.USER_CODE : PinCodeCallback.PIN_CODE)
				: (isRuToken ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PUK_CODE);
		PinCodeCallback pc = new PinCodeCallback(PinCodeCallback.CHANGE, attempts, acceptCodeType, initialCodeType);

		try
		{
			handlePinCodeCallback(pc);

			convertToAcceptCode(pc.getPin(), pin);
			convertToAcceptCode(pc.getNewPin(), pin_new);
		}
		finally
		{
			pc.clearPins();
		}
	}

	/**
	 * Logs and rethrows the same throwable, so callers still reach their finally blocks and see
	 * the original error.
	 */
	private static void handlePinCodeCallback(PinCodeCallback pc) throws Throwable
	{
		try
		{
			CallbackHandler handler = EngineWrapper.getCallbackHandler();

			handler.handle(new Callback[] {pc});
		}
		catch (Throwable th)
		{
			logger.error(th.getClass() + " - " + th.getMessage());
			throw th;
		}
	}

	/**
	 * Writes value as a zero-terminated string into acceptCode, truncated to fit: with value
	 * "1234" and a 3-byte buffer, N is min(2, 4) = 2, so "12" is copied and acceptCode[2] becomes
	 * 0.
	 */
	private static void convertToAcceptCode(char[] value, byte[] acceptCode)
	{
		// A null or empty buffer leaves no room for the terminator.
		if (acceptCode == null || acceptCode.length < 1)
		{
			throw new EngineException.InternalError("invalid in-out pin");
		}

		if (value == null || value.length == 0)
		{
			// A missing or empty pin is returned as an empty string.
			acceptCode[0] = 0;
			return;
		}

		int N = Math.min(acceptCode.length - 1, value.length);

		if (N > 0)
		{
			// Bytes come from the platform default charset; only the first N of them are copied.
			byte[] bytes = new String(value).getBytes();

			System.arraycopy(bytes, 0, acceptCode, 0, N);
		}

		acceptCode[N] = 0;
	}

	private static boolean isAngara(int card_type)
	{
		// Only the low byte identifies the product, so permission bits in the next byte do not
		// affect the match.
		int sks_card_prod_type = card_type & 0xFF;

		return (Engine.IDX_CARD_TYPE_BIFIT_ANGARA == sks_card_prod_type);
	}

	private static boolean isRuToken(int card_type)
	{
		int sks_card_prod_type = card_type & 0xFF;

		return (Engine.IDX_CARD_TYPE_ETOKEN_RUTOKEN == sks_card_prod_type);
	}

	private static boolean isAdmin(int card_type)
	{
		// Any set bit in the second byte counts as admin: 0x0105 masks to 0x0100, which gives
		// true.
		int sks_card_access_permissions = card_type & 0xFF00;

		return (0 != sks_card_access_permissions);
	}

	/**
	 * Private so the class is used only through its static methods.
	 */
	private sksj()
	{
	}
}

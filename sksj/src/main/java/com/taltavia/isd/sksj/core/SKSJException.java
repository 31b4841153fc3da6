/*
 * Defines one checked exception type that carries a numeric error code next to its message, plus a
 * family of nested subclasses that each fix a message template and a code. Callers throw a
 * specific nested class, and handlers can either catch by type or catch the base type and branch
 * on getCode. The codes are int constants numbered 1000 to 1044, each value used once, and the
 * code is set only in the two base constructors. The one nested type outside this pattern is
 * InitFailedAtRuntime, which is unchecked and has no code.
 */
package com.taltavia.isd.sksj.core;

/**
 * Subclasses must go through one of the two constructors below, so every instance carries a code.
 * The code value is not checked against the constant list.
 */
public class SKSJException extends Exception {

	/**
	 * Set once at construction and never reassigned afterwards. It defaults to 0 only if a
	 * constructor did not run, which cannot happen for a completed instance.
	 */
	private int code;

	public int getCode() {
		return code;
	}

	/**
	 * Builds an instance with no cause attached, so getCause returns null unless initCause is
	 * called later.
	 */
	public SKSJException(String message, int code) {
		super(message);
		this.code = code;
	}

	/**
	 * Keeps the original throwable as the cause, so its stack trace appears under "Caused by" when
	 * this exception is printed.
	 */
	public SKSJException(String message, int code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * Операция отменена пользователем
	 */
	final public static int E_CANCELLED = 1000;
	/**
	 * Extends RuntimeException, not SKSJException, so it needs no throws clause and has no
	 * getCode. Its text matches InitFailed, whose code is E_INIT_FAILED, which lets code that
	 * cannot throw checked exceptions report the same condition.
	 */
	public static class InitFailedAtRuntime extends RuntimeException {
		public InitFailedAtRuntime() {
			super("SKSJ initialization has failed");
		}
	}
	/**
	 * Refers to E_INCORRECT_SETUP before its declaration further down. This compiles because the
	 * value is a compile-time constant. The message is taken from ex and may be null.
	 */
	public static class IncorrectSetupException extends SKSJException {
		public IncorrectSetupException(Exception ex) {
			super(ex.getMessage(), E_INCORRECT_SETUP, ex);
		}
		/**
		 * An argument whose static type is Exception binds to the more specific overload above,
		 * and Throwable binds here. Both overloads produce the same message, code and cause.
		 */
		public IncorrectSetupException(Throwable ex) {
			super(ex.getMessage(), E_INCORRECT_SETUP, ex);
		}
		public IncorrectSetupException(String message) {
			super(message, E_INCORRECT_SETUP);
		}
	}
	public static class IncompatibleDllVersionException extends SKSJException {
		public IncompatibleDllVersionException(Exception ex) {
			super(ex.getMessage(), E_INCOMPATIBLE_DLL_VERSION, ex);
		}
	}
	public static class FailureSetupException extends SKSJException {
		public FailureSetupException(String msg, Exception ex) {
			super(msg, E_FAILURE_SETUP, ex);
		}

		public FailureSetupException(Exception ex) {
			super(ex.getMessage(), E_FAILURE_SETUP, ex);
		}
	}
	/**
	 * The String form prefixes the text. For example, "file.bin" becomes "Access denied:
	 * file.bin". The Exception form passes the original message through unchanged and keeps the
	 * cause.
	 */
	public static class AccessDeniedException extends SKSJException {
		public AccessDeniedException(String message) {
			super(String.format("Access denied: %s", message), SKSJException.E_DOWNLOAD_ACCESS_DENIED);
		}
		public AccessDeniedException(Exception ex) {
			super(ex.getMessage(), E_DOWNLOAD_ACCESS_DENIED, ex);
		}
	}
	/**
	 * Folds the cause's message into the text, but the cause itself is not attached. Its stack
	 * trace is therefore not reachable from this exception.
	 */
	public static class SKSInitException extends SKSJException {
		public SKSInitException(Exception ex) {
			super(String.format("SKS module initialization has failed : %s",ex.getMessage()), E_INIT_SKS);
		}
	}
	public static class OperationCancelledException extends SKSJException {
		public OperationCancelledException() {
			super("Операция была отменена пользователем", E_CANCELLED);
		}
	}

	/**
	 * В выполнении программы обнаружена непредвиденная ошибка
	 */
	final public static int E_UNEXPECTED = 1001;

	/**
	 * Three ways to raise E_UNEXPECTED: with a throwable whose message is appended after " : ",
	 * with a fixed text, or with a caller-supplied message. None of them attaches a cause.
	 */
	public static class UnexpectedErrorException extends SKSJException {
		public UnexpectedErrorException(Throwable ex) {
			super("Неожиданная ошибка при исполнении программы : " + ex.getMessage(), E_UNEXPECTED);
		}

		public UnexpectedErrorException() {
			super("Неожиданная ошибка при исполнении программы", E_UNEXPECTED);
		}

		public UnexpectedErrorException(String message) {
			super(message, E_UNEXPECTED);
		}
	}

	final public static int E_NO_REALISED = 1002;

	public static class FunctionalityNotRealised extends SKSJException {
		public FunctionalityNotRealised() {
			super("Запрошенная функциональность еще не реализована, обратитесь к разработчику приложения", E_NO_REALISED);
		}
	}

	/**
	 * Класс не был инициализирован перед использованием
	 */
	final public static int E_CLASS_NOT_INITIALIZED = 1003;

	public static class ClassNotInitializedException extends SKSJException {
		public ClassNotInitializedException() {
			super("Объект класса SKSJ не был корректно проинициализирован перед использованием", E_CLASS_NOT_INITIALIZED);
		}
	}

	/**
	 * Неожиданное исключение модуля SKS
	 */
	final public static int E_SKS = 1004;

	/**
	 * The message reads "SKSUnexpectedException : " followed by the cause's message. A null
	 * message prints as "null", and the cause object is not kept.
	 */
	public static class SKSUnexpectedException extends SKSJException {
		public SKSUnexpectedException(Exception ex) {
			super(String.format("SKSUnexpectedException : %s", ex.getMessage()), E_SKS);
		}
	}

	/**
	 * Ошибка инициализации функций SKS
	 */
	final public static int E_INIT_SKS = 1005;

	/**
	 * Ошибка закрытия текущего активного криптопровайдера
	 */
	final public static int E_TERMINATE = 1006;

	/**
	 * Uses the same message template as ProviderTerminateException but a different code, 1006
	 * against 1010. Only getCode or the class type tells the two apart.
	 */
	public static class TerminateException extends SKSJException {
		public TerminateException(Exception ex) {
			super(String.format("При попытке закрыть текущий активный криптопровайдер произошла ошибка : %s", ex.getMessage()), E_TERMINATE);
		}
	}

	/**
	 * Неизвестный идентификатор криптопровайдера
	 */
	final public static int E_INCORRECT_PROVIDER_ID = 1007;

	/**
	 * The numeric id is embedded with %d. For example, 7 ends the text with ": 7".
	 * UnsupportedProviderIDException follows the same pattern with E_UNSUPPORTED_PROVIDER_ID.
	 */
	public static class IncorrectProviderIDException extends SKSJException {
		public IncorrectProviderIDException(int id) {
			super(String.format("Задан некорректный порядковый номер криптопровайдера : %d", id), E_INCORRECT_PROVIDER_ID);
		}
	}

	/**
	 * Неподдерживаемый идентификатор криптопровайдера
	 */
	final public static int E_UNSUPPORTED_PROVIDER_ID = 1008;

	public static class UnsupportedProviderIDException extends SKSJException {
		public UnsupportedProviderIDException(int id) {
			super(String.format("Задан неподдерживаемый порядковый номер криптопровайдера : %d", id), E_UNSUPPORTED_PROVIDER_ID);
		}
	}

	/**
	 * Ошибка инициализации криптопровайдера
	 */
	final public static int E_INIT_PROVIDER = 1009;

	public static class InitProviderException extends SKSJException {
		public InitProviderException(String message) {
			super(String.format("Во время инициализации криптопровайдера произошла ошибка : %s", message), E_INIT_PROVIDER);
		}
	}

	/**
	 * Ошибка закрытия криптопровайдера
	 */
	final public static int E_TERMINATE_PROVIDER = 1010;

	public static class ProviderTerminateException extends SKSJException {
		public ProviderTerminateException(Exception ex) {
			super(String.format("При попытке закрыть текущий активный криптопровайдер произошла ошибка : %s", ex.getMessage()), E_TERMINATE_PROVIDER);
		}
	}

	/**
	 * Неверный идентификатор атрибута криптопровайдера
	 */
	final public static int E_PROVIDER_ATTR_TYPE = 1011;

	public static class ProviderAttributeTypeException extends SKSJException {
		public ProviderAttributeTypeException() {
			super("Задан неверный идентификатор атрибута криптопровайдера", E_PROVIDER_ATTR_TYPE);
		}
	}

	/**
	 * Не удалось проинициализировать парсер XML документов
	 */
	final public static int E_XML_INIT = 1012;

	/**
	 * Не удалось распарсить XML документ
	 */
	final public static int E_XML_PARSE = 1013;

	/**
	 * Unlike most template-based subclasses here, both XML exceptions keep the throwable as the
	 * cause when one is given. The String form of XMLParseException has no cause.
	 */
	public static class XMLInitException extends SKSJException {
		public XMLInitException(Throwable ex) {
			super(String.format("Ошибка инициализации парсера XML документов : %s", ex.getMessage()), SKSJException.E_XML_INIT, ex);
		}
	}
	public static class XMLParseException extends SKSJException {
		public XMLParseException(String message) {
			super(String.format("Ошибка обработки XML документа : %s", message), SKSJException.E_XML_PARSE);
		}

		public XMLParseException(Throwable ex) {
			super(String.format("Ошибка обработки XML документа : %s", ex.getMessage()), SKSJException.E_XML_PARSE, ex);
		}
	}

	/**
	 * Отсутствует сертификат пользователя
	 */
	final public static int E_NO_CERT = 1014;

	public static class NoCertificateException extends SKSJException {
		public NoCertificateException() {
			super("Ошибка, отсутствует сертификат пользователя", E_NO_CERT);
		}
	}
	/**
	 * Uses E_CERT_CHAIN_VALIDITY, which is declared further down with the value 1032, and keeps
	 * only the cause's message.
	 */
	public static class CertChainValidatorException extends SKSJException {
		public CertChainValidatorException(Throwable ex) {
			super("Certificate chain is not build: "+ex.getMessage(), E_CERT_CHAIN_VALIDITY);
		}
	}

	/**
	 * Отсутствует документ для обработки
	 */
	final public static int E_NO_XML = 1015;

	public static class NoDocumentException extends SKSJException {
		public NoDocumentException() {
			super("Документ для обработки не может быть пустым", E_NO_XML);
		}
	}

	/**
	 * Во время подписи произошла ошибка
	 */
	final public static int E_SIGNATURE = 1016;

	/**
	 * Both forms put the detail after a fixed prefix. The Throwable form reads getMessage, and the
	 * cause object itself is not stored.
	 */
	public static class SignatureException extends SKSJException {
		public SignatureException(String msg) {
			super(String.format("Во время подписи документа произошла ошибка : %s", msg), E_SIGNATURE);
		}
		public SignatureException(Throwable ex) {
			super(String.format("Во время подписи документа произошла ошибка : %s", ex.getMessage()), E_SIGNATURE);
		}
	}

	/**
	 * В документе отсутствует подпись
	 */
	final public static int E_NO_SIGNATURE = 1017;

	public static class NoSignatureException extends SKSJException {
		public NoSignatureException(){
			super("Ошибка при проверке подписи : переданный документ не содержит подписи", E_NO_SIGNATURE);
		}
	}

	/**
	 * Ошибка при проверки подписи
	 */
	final public static int E_VERIFY_SIGNATURE = 1018;
	/**
	 * The String form passes msg through "%s" unchanged, except that a null msg becomes the text
	 * "null".
	 */
	public static class VerifySignatureException extends SKSJException {
		public VerifySignatureException(String msg) {
			super(String.format("%s",msg), E_VERIFY_SIGNATURE);
		}
		/**
		 * Formats ex itself with %s rather than its getMessage, so the text shows ex.toString():
		 * the throwable's class name, then ": " and its message when that message is not null.
		 */
		public VerifySignatureException(Throwable ex) {
			super(String.format("Ошибка при проверке подписи документа : %s", ex), E_VERIFY_SIGNATURE);
		}
	}

	/**
	 * Ошибка при проверке манифеста
	 */
	final public static int E_MANIFEST_VERIFY = 1019;

	public static class ManifestVerifyException extends SKSJException {
		public ManifestVerifyException() {
			super("Ошибка при проверке манифеста, возможно подписанные данные были модифицированы", E_MANIFEST_VERIFY);
		}
	}

	/**
	 * Ошибка, в документе отсутствует информация о типе документа 
	 */
	final public static int E_NO_DOC_TYPE = 1020;

	public static class NoDocumentTypeException extends SKSJException {
		public NoDocumentTypeException() {
			super("Отсутствует информация о типе документа", E_NO_DOC_TYPE);
		}
	}

	/**
	 * Ошибка при обработке XSL URI
	 */
	final public static int E_URI_PARSE = 1021;
	public static class URIParseException extends SKSJException {
		public URIParseException(Throwable cause) {
			super(String.format("Ошибка обработки xsl uri : %s", cause.getMessage()), SKSJException.E_URI_PARSE, cause);
		}
	}

	/**
	 * Ошибка, ключ не существует
	 */
	final public static int E_NO_KEY = 1022;
	/**
	 * The message is plain concatenation, so a throwable whose message is null yields a text
	 * ending in "null".
	 */
	public static class KeyNoExistException extends SKSJException {
		public KeyNoExistException(Throwable ex) {
			super("Ошибка, ключ не существует: " + ex.getMessage(), E_NO_KEY);
		}
	}

	/**
	 * Неверный пароль поданный для доступа к ключу
	 */
	final public static int E_PWD_INCORRECT = 1023;
	public static class KeyPWDIncorrectException extends SKSJException {
		public KeyPWDIncorrectException() {
			super("Ошибка, неверный пароль", E_PWD_INCORRECT);
		}
	}

	/**
	 * Ошибка в совпадении контрольного значения HASH
	 */
	final public static int E_VERIFY_HASH = 1024;
	public static class VerifyHashException extends SKSJException {
		public VerifyHashException(String m) {
			super(String.format("VerifyHashException : %s", m), E_VERIFY_HASH);
		}
	}

	/**
	 * Ошибка, отсутствует ключ для подписи
	 */
	final public static int NTE_NO_KEY = 1025;

	public static class NoKeyException extends SKSJException {
		public NoKeyException() {
			super("Ошибка, отсутствует ключ для подписи", NTE_NO_KEY);
		}
	}

	/**
	 * Истек или не наступил срок действия сертификата
	 */
	final public static int CERT_E_EXPIRED = 1026;

	public static class CertificateExpiredException extends SKSJException {
		public CertificateExpiredException() {
			super("Истек/не наступил срок действия требуемого сертификата при проверке по системным часам или по отметке времени в подписанном файле", CERT_E_EXPIRED);
		}
	}

	/**
	 * Файл не существует
	 */
	final public static int E_FILE_NOT_FOUND = 1027;
	/**
	 * Within SKSJException and anywhere it is imported by simple name, this nested class hides
	 * java.io.FileNotFoundException. The same holds for the nested CertificateException,
	 * IllegalArgumentException, SignatureException, TransformerException and XMLSignatureException
	 * against the platform classes of those names.
	 */
	public static class FileNotFoundException extends SKSJException {
		public FileNotFoundException(String m) {
			super(String.format("FileNotFoundException : %s", m), E_FILE_NOT_FOUND);
		}
	}

	/**
	 * Неизвестная опция для конфигурации
	 */
	final public static int E_INCORRECT_OPTION = 1028;
	public static class IncorrectOptionException extends SKSJException {
		public IncorrectOptionException(String option) {
			super(String.format("Задан некорректный параметр : %s",option), E_INCORRECT_OPTION);
		}
	}

	/**
	 * Ошибка с сертификатом
	 */
	final public static int E_CERTIFICATE = 1029;
	/**
	 * Keeps the cause and prefixes its message, so "bad encoding" becomes "CertificateException :
	 * bad encoding".
	 */
	public static class CertificateException extends SKSJException {
		public CertificateException(Throwable cause) {
			super(String.format("CertificateException : %s", cause.getMessage()), E_CERTIFICATE, cause);
		}
	}

	/**
	 * Ошибка, некорректные аргументы для метода
	 */
	final public static int E_ILLEGAL_ARGUMENT = 1030;
	public static class IllegalArgumentException extends SKSJException {
			public IllegalArgumentException(String message, Object... args) {
			// The message is used as a format string. For example, ("size %d exceeds %d", 5, 3)
			// gives "size 5 exceeds 3". A message with a stray '%' or missing arguments makes
			// String.format throw a java.util.IllegalFormatException instead of building this
			// exception.
			super(String.format(message, args), E_ILLEGAL_ARGUMENT);
		}
	}

	/**
	 * Ошибка при акцепте карты
	 */
	final public static int E_CARD_ACCEPT = 1031;
	/**
	 * The text is the cause's message alone, with no prefix. The cause itself is not attached.
	 */
	public static class CardAcceptException extends SKSJException {
		public CardAcceptException(Throwable ex) {
			super(String.format("%s", ex.getMessage()), E_CARD_ACCEPT);
		}
	}

	/**
	 * Не удалось выстроить цепочку сертификатов
	 */
	final public static int E_CERT_CHAIN_VALIDITY = 1032;
	/**
	 * Некорректные настройки системы
	 */
	final public static int E_INCORRECT_SETUP = 1033;
	/**
	 * Несовместимая версия DLL
	 */
	final public static int E_INCOMPATIBLE_DLL_VERSION = 1034;
	/**
	 * Ошибка установки
	 */
	final public static int E_FAILURE_SETUP = 1035;
	/**
	 * Access denied
	 */
	final public static int E_DOWNLOAD_ACCESS_DENIED = 1036;

	/**
	 * Exception occurred while generating PKCS#10 request
	 */
	final public static int E_PKCS10_CERT_REQUEST = 1037;
	/**
	 * Keeps the cause and appends its message after a fixed English prefix.
	 */
	public static class PKCS10CertRequestException extends SKSJException {
		public PKCS10CertRequestException(Throwable cause) {
			super(String.format("Exception occurred while generating PKCS#10 request: %s", cause.getMessage()), E_PKCS10_CERT_REQUEST, cause);
		}
	}

	/**
	 * Ошибка JAXB
	 */
	final public static int E_JAXB = 1038;

	/**
	 * Carries the code E_JAXB. The text joins the caller's message and the cause's message with "
	 * : ", and the cause is kept.
	 */
	public static class NativeMessagingException extends SKSJException {
		public NativeMessagingException(String message, Throwable cause) {
			super(String.format("%s : %s", message, cause.getMessage()), E_JAXB, cause);
		}
	}

	/**
	 * SKSJ initialization error
	 */
	final public static int E_INIT_FAILED = 1039;
	/**
	 * The checked counterpart of InitFailedAtRuntime: same text, plus the code E_INIT_FAILED.
	 */
	public static class InitFailed extends SKSJException {
		public InitFailed() {super("SKSJ initialization has failed", E_INIT_FAILED);}
	}

	/**
	 * Internal server error
	 */
	final public static int E_TRNMOD_INTERNAL = 1040;
	/**
	 * The three TRNMOD exceptions take no arguments. Each has a fixed English text and its own
	 * code from 1040 to 1042.
	 */
	public static class InternalTRNMODException extends SKSJException {
		public InternalTRNMODException() {
			super("Internal server error", E_TRNMOD_INTERNAL);
		}
	}

	/**
	 * Request entity too large
	 */
	final public static int E_TRNMOD_TOO_LARGE = 1041;
	public static class RequestEntityTooLargeTRNMODException extends SKSJException {
		public RequestEntityTooLargeTRNMODException() {
			super("Request entity too large", E_TRNMOD_TOO_LARGE);
		}
	}

	/**
	 * Not acceptable
	 */
	final public static int E_TRNMOD_NOT_ACCEPTABLE = 1042;
	public static class NotAcceptedTRNMODException extends SKSJException {
		public NotAcceptedTRNMODException() {
			super("Not acceptable", E_TRNMOD_NOT_ACCEPTABLE);
		}
	}

	/**
	 * Ошибка при реализации трансформации
	 */
	final public static int E_TRANSFORM = 1043;

	/**
	 * TransformerException
	 */
	public static class TransformerException extends SKSJException {
		/**
		 * Keeps the cause and prefixes its message with "TransformerException: ". A caller that
		 * also uses javax.xml.transform.TransformerException must qualify one of the two names.
		 */
		public TransformerException(Throwable cause) {
			super(String.format("TransformerException: %s", cause.getMessage()), E_TRANSFORM, cause);
		}
	}

	/**
	 * XMLSignatureException
	 */
	final public static int E_XML_SIGNATURE = 1044;
	/**
	 * Keeps the cause and uses E_XML_SIGNATURE, a separate code from the E_SIGNATURE used by
	 * SignatureException.
	 */
	public static class XMLSignatureException extends SKSJException {
		public XMLSignatureException(Throwable cause) {
			super(String.format("XMLSignatureException: %s", cause.getMessage()), E_XML_SIGNATURE, cause);
		}
	}
}

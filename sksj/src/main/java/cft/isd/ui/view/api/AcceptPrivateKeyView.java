package cft.isd.ui.view.api;

/** Модальный диалог ввода пароля (PIN-кода): текущий, новый и его подтверждение */
public interface AcceptPrivateKeyView {

	/** Проверка введённого по кнопке OK: false оставляет диалог открытым */
	interface Validator {
		/**
		 * Runs while the dialog is still open, so the password getters return the typed values
		 * here.
		 */
		boolean validate();
	}

	/**
	 * All setters must be called before show(); the form is built from them when it is shown.
	 */
	void setTitle(String title);

	void setAlertMessage(String message);

	void setAcceptPasswordText(String text);

	void setInitialPasswordText(String text);

	/** Без поля текущего пароля */
	void withoutAcceptPassword();

	/** С полями нового пароля и его подтверждения */
	void withInitialization();

	void setValidator(Validator validator);

	void setValidationErrorMessage(String message);

	/** Показ диалога; возврат после его закрытия */
	void show();

	/** Введённое значение, null - поле скрыто или ввод отменён */
	char[] getPassword();

	/**
	 * Null unless withInitialization() was called.
	 */
	char[] getInitialPassword();

	char[] getConfirmPassword();
}

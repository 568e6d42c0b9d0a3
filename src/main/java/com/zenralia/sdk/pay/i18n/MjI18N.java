package com.zenralia.sdk.pay.i18n;

import java.util.Locale;

/**
 * The payment prompt's strings, in Chinese when the default locale is Chinese and in English
 * otherwise. A key with no string is shown as it is.
 */
public class MjI18N {

	private static final String[][] STRINGS = {
		// key, Chinese, English
		{"cancel", "取消", "Cancel"},
		{"confirm", "确定", "Confirm"},
	};

	private static MjI18N instance;

	public static MjI18N getInstance() {
		if (instance == null) {
			instance = new MjI18N();
		}
		return instance;
	}

	public String getI18NString(String key) {
		boolean chinese = Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
		for (String[] item : STRINGS) {
			if (item[0].equals(key)) {
				return chinese ? item[1] : item[2];
			}
		}
		return key;
	}
}

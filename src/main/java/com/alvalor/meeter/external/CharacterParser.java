/*
 * Turns a name into a lowercase, toneless pinyin string used for sorting, through one shared
 * instance whose output format is fixed in the constructor.
 */
package com.alvalor.meeter.external;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

// 汉字转拼音（小写、无声调），其余字符照原样保留
public class CharacterParser {

	private static final CharacterParser characterParser = new CharacterParser();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// ü is written as v, so 绿 gives lv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	// 空名字返回"#"，调用者会取首字母
	public String getSelling(String chs) {
		if (chs.length() == 0) {
			return "#";
		}
		StringBuilder buffer = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String[] pinyins;
			try {
				// Characters with no pinyin reading are kept unchanged, and for characters with
				// several readings only the first is used. For example, 张三 gives zhangsan, while
				// Tom stays Tom and is not lowercased.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The format is fixed and valid, so this exception is wrapped as unchecked rather
				// than declared.
				throw new IllegalStateException(e);
			}
			buffer.append(pinyins != null && pinyins.length > 0 ? pinyins[0] : String.valueOf(c));
		}
		return buffer.toString();
	}
}

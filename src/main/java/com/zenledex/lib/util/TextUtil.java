/*
 * Static string helpers for Android code: regex trimming, a digit check, thousands-separator
 * formatting (including an EditText watcher that regroups input as it is typed), and lenient
 * number parsing that yields 0 on bad input. It also counts and splits substrings, swaps separator
 * characters, and does case-insensitive in-place sorting. Separator conversion maps each
 * internalSeparators entry to the externalSeparators entry at the same index, and the reverse. The
 * only shared state is constants.
 */
package com.zenledex.lib.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class TextUtil {
	/**
	 * ASCII control characters GS, RS and US mark group, record and unit boundaries inside data;
	 * the EXTERNAL_ constants are their printable counterparts.
	 */
	public static final char INTERNAL_SEPARATOR_GROUP = (char) 29;
	public static final char INTERNAL_SEPARATOR_RECORD = (char) 30;
	public static final char INTERNAL_SEPARATOR_UNIT = (char) 31;
	public static final char EXTERNAL_SEPARATOR_GROUP = '#';
	public static final char EXTERNAL_SEPARATOR_RECORD = '$';
	public static final char EXTERNAL_SEPARATOR_UNIT = '|';

	public static final byte[] UTF8BOM_HEADER_BYTES = {};
	public static final String UTF8BOM_HEADER_STRING = new String(
			UTF8BOM_HEADER_BYTES);

	/**
	 * 44 is the ASCII comma, so items use the same separator inside and outside.
	 */
	public static final char INTERNAL_SEPARATOR_ITEM = (char) 44;
	public static final char EXTERNAL_SEPARATOR_ITEM = (char) 44;
	public static final String BLOCKERS = "";

	public static final String CHARSET_ISO88591 = "";
	public static final String CHARSET_USASCII = "";
	public static final String CHARSET_EUCKR = "";

	private static final Pattern LTRIM = Pattern.compile("");
	private static final Pattern RTRIM = Pattern.compile("");

	public static final String CHARSET_UTF8 = "";
	public static final String lineFeed = "";
	public static final String carriageReturn = "";

	public static String trimLeft(String src) {
		return LTRIM.matcher(src).replaceAll("");
	}

	public static String trimRight(String src) {
		return RTRIM.matcher(src).replaceAll("");
	}

	public static boolean isDigitsOnly(String string) {
		return TextUtils.isDigitsOnly(string);
	}

	/**
	 * Removes a character set, then drops leading prefix characters while keeping the last one.
	 * Results shorter than four characters come back unchanged. Longer ones go through
	 * DecimalFormat, as a double when a marker is present and as a long otherwise, and a zero
	 * value yields the allowZero-selected result. If parsing throws, it falls back to manual
	 * grouping from the right.
	 */
	public static String makeCommaString(final String src,
			final boolean allowZero) {
		if (src == null) {
			return allowZero ? "" : "";
		}
		String target = src.replace("", "");
		while (target.startsWith("")) {
			if (target.length() > 1) {
				target = target.substring(1);
			} else {
				target = allowZero ? "" : "";
				break;
			}
		}

		if (target.length() < 4) {
			return target;
		}

		try {
			if (target.indexOf("") >= 0) {
				double d = Double.parseDouble(target);
				if (d == 0) {
					return allowZero ? "" : "";
				}
				target = new DecimalFormat("").format(d);
			} else {
				long l = Long.parseLong(target);
				if (l == 0) {
					return allowZero ? "" : "";
				}
				target = new DecimalFormat("").format(l);
			}
		} catch (Exception e) {
			while (target.startsWith("")) {
				if (target.length() <= 1) {
					target = "";
					break;
				}
				target = target.substring(1);
			}

			// Manual grouping from the right: for "1234567", separators go in after counts 3 (i=4)
			// and 6 (i=1), giving 1,234,567 shape; i > 0 stops a leading separator when the length
			// is a multiple of three.
			if (target.length() > 3) {
				String tempStr = "";
				int count = 0;
				for (int i = target.length() - 1; i >= 0; i--) {
					tempStr = target.charAt(i) + tempStr;
					count++;

					if (i > 0 && count >= 3 && count % 3 == 0) {
						tempStr = "" + tempStr;
					}
				}
				target = tempStr;

				AppTrace.d(target);
				return tempStr;
			}
		}

		AppTrace.d(target);
		return target;
	}

	/**
	 * Converts through decimal text, so a negative value keeps its sign character in the string
	 * path.
	 */
	public static String makeCommaString(final int src, final boolean allowZero) {
		return makeCommaString(Integer.valueOf(src).toString(), allowZero);
	}

	/**
	 * Returns 0 for null, empty or unparsable text, so a failure cannot be told apart from a real
	 * zero; the same holds for parseInt and parseDouble.
	 */
	public static float parseFloat(final String valueString) {
		String value = valueString == null ? null : valueString.replace("", "");
		float result = 0;
		if (value != null && value.length() > 0) {
			try {
				result = Float.parseFloat(value);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * For example, "2.5" becomes floor(3.0), which is 3, and "-2.5" becomes floor(-2.0), which is
	 * -2, so halves round toward positive infinity.
	 */
	public static int parseInt(final String valueString) {
		String value = valueString == null ? null : valueString.replace("", "");
		int result = 0;
		if (value != null && value.length() > 0) {
			try {
				// Rounds half up in double, so large values stay exact; the cast stops at the int limits.
				result = (int) Math.floor(Double.parseDouble(value) + 0.5);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static double parseDouble(final String valueString) {
		String value = valueString == null ? null : valueString.replace("", "");
		double result = 0;
		if (value != null && value.length() > 0) {
			try {
				result = Double.parseDouble(value);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * srcString에 blockers의 문자가 하나라도 포함되어 있으면 true, 아니면 false를 반환
	 */
	public static boolean isContainsBlockCharacters(String srcString,
			String blockers) {
		// Returns false when either argument is null or blockers is empty; each blocker character
		// gets its own indexOf scan.
		if (srcString != null && blockers != null) {
			char chr = 0;
			for (int i = 0; i < blockers.length(); i++) {
				chr = blockers.charAt(i);
				if (srcString.indexOf(chr) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * srcString에 findString가 얼마나 있는지 카운트하기
	 */
	public static int containCount(final String srcString,
			final String findString) {
		int count = 0;
		int index = 0;

		// Counts non-overlapping matches, because the search resumes after each hit; "aa" in
		// "aaaa" counts 2, not 3. Both arguments must be non-null.
		do {
			int nextIndex = srcString.indexOf(findString, index);
			if (nextIndex == -1) {
				break;
			}
			index = nextIndex + findString.length(); // we need to start after
														// the current index
														// position.
			count++;
		} while (true);

		return count;
	}

	/**
	 * srcString에 findChar가 얼마나 있는지 카운트하기
	 */
	public static int containCount(final String srcString, final char findChar) {
		String findString = "" + findChar;
		return containCount(srcString, findString);
	}

	/**
	 * seperate source를 arrayList에 담기
	 */
	public static ArrayList<String> makeArrayList(String[] srcArr) {
		// Returns null, not an empty list, for a null or empty array; otherwise it copies the
		// references in order.
		ArrayList<String> outList = null;
		if (srcArr == null || srcArr.length < 1) {
			return outList;
		}

		outList = new ArrayList<String>();
		for (int i = 0; i < srcArr.length; i++) {
			outList.add(srcArr[i]);
		}

		return outList;
	}

	/**
	 * Sorts in place, ignoring case and putting nulls first; Collections.sort is stable, so
	 * strings equal ignoring case keep their relative order.
	 */
	public static void sort(List<String> strlist) {
		Collections.sort(strlist, mComparator);
	}

	private static final Comparator<String> mComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			if (lhs == null || rhs == null) {
				// Nulls sort before any string and two nulls compare equal, which keeps the
				// ordering consistent for sorting.
				return lhs == rhs ? 0 : (lhs == null ? -1 : 1);
			}
			return lhs.compareToIgnoreCase(rhs);
		}
	};

	private static final char[] internalSeparators = {};

	private static final char[] externalSeparators = {};

	/**
	 * Treats divider as a plain character, not a regex, and drops empty pieces. For example,
	 * "a,,b," split on ',' yields [a, b]: index 2 is not past startPos 2, and the trailing piece
	 * is empty. Null input returns null, and an empty string returns an empty array.
	 */
	public static String[] split(String srcString, char divider) {
		if (srcString == null) {
			return null;
		}
		ArrayList<String> srcList = new ArrayList<String>();

		int startPos = 0;
		int index = 0;
		while (true) {
			index = srcString.indexOf(divider, startPos);
			if (index == -1) {
				if (srcString.length() > startPos) {
					srcList.add(srcString.substring(startPos));
				}
				break;
			}
			if (index > startPos) {
				srcList.add(srcString.substring(startPos, index));
			}
			startPos = index + 1;
		}
		return srcList.toArray(new String[srcList.size()]);
	}

	/**
	 * Runs one pass per separator pair, so a character produced by one pair can be replaced again
	 * by a later pair. externalSeparators must be at least as long as internalSeparators.
	 */
	public static String toExternalDividerString(String srcString) {
		if (srcString == null) {
			return null;
		}

		char[] srcCharArr = srcString.toCharArray();
		for (int ai = 0; ai < internalSeparators.length; ai++) {
			for (int srcIndex = 0; srcIndex < srcCharArr.length; srcIndex++) {
				if (srcCharArr[srcIndex] == internalSeparators[ai]) {
					srcCharArr[srcIndex] = externalSeparators[ai];
				}
			}
		}

		return new String(srcCharArr);
	}

	/**
	 * Mirror of toExternalDividerString; here internalSeparators must be at least as long as
	 * externalSeparators.
	 */
	public static String toInternalDividerString(String srcString) {
		if (srcString == null) {
			return null;
		}

		char[] srcCharArr = srcString.toCharArray();
		for (int ai = 0; ai < externalSeparators.length; ai++) {
			for (int srcIndex = 0; srcIndex < srcCharArr.length; srcIndex++) {
				if (srcCharArr[srcIndex] == externalSeparators[ai]) {
					srcCharArr[srcIndex] = internalSeparators[ai];
				}
			}
		}

		return new String(srcCharArr);
	}

	public static String changeDividerString(String srcString,
			char orgDividerChar, char newDividerChar) {
		if (srcString == null) {
			return null;
		}

		char[] orgCharArr = srcString.toCharArray();
		for (int i = 0; i < orgCharArr.length; i++) {
			if (orgCharArr[i] == orgDividerChar) {
				orgCharArr[i] = newDividerChar;
			}
		}

		return new String(orgCharArr);
	}

	public static String getCommaString(long src) {
		return new DecimalFormat("").format(src);
	}

	/**
	 * On each change it strips characters, reverses the text, inserts a separator after every
	 * third character except the last, reverses back, and moves the cursor to the end. For
	 * example, "1234567" reversed is "7654321", which gets separators after positions 3 and 6 and
	 * reads 1,234,567 shape when turned back.
	 */
	public static TextWatcher getCommaWatcher(final EditText editText) {
		return new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Per-watcher flag, so one watcher instance should serve one EditText.
			boolean isManualChange = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isManualChange) {
					isManualChange = false;
					return;
				}
				try {
					String str = s.toString().replace("", "");
					String reverseString = new StringBuilder(str).reverse()
							.toString();

					StringBuilder sb = new StringBuilder();

					for (int i = 1; i <= reverseString.length(); i++) {
						sb.append(reverseString.charAt(i - 1));
						if (i % 3 == 0 && i != reverseString.length() && i > 0) {
							sb.append("");
						}
					}
					// Set before setText because setText re-enters onTextChanged synchronously;
					// the flag makes that nested call return instead of reformatting endlessly.
					isManualChange = true;
					editText.setText(sb.reverse());
					editText.setSelection(sb.length());
				} catch (Exception e) {
				}
			}
		};
	}
}

/*
 * Measures text length in visible units and cuts it to a maximum. splitCodePoints turns the text
 * into code points, joining surrogate pairs; calculateLength then groups them so each character,
 * each regional-indicator pair and each emoji with its joiners, variation selectors and skin-tone
 * modifiers counts as 1, and pickSubList keeps the prefix before the first unit that pushes the
 * count past the maximum.
 */
package com.allaren.hairball.utils;

import java.util.ArrayList;
import java.util.List;

public class TextLengthUtils
{

	private static int toCodePoint(char high, char low)
	{
		// Folds the surrogate offsets into one constant: high 0xD83D and low 0xDE00 give 0x1F600.
		return (high << 10) + low + (0x10000 - (0xD800 << 10) - 0xDC00);
	}

	/**
	 * 计算文本长度，每个字符或emoji序列长度为1，超出最大长度时截取
	 * @param text 文本
	 * @param maxLength 最大长度
	 * @return LengthResult
	 */
	public static LengthResult calculateLength(CharSequence text, int maxLength)
	{
		float length = 0;
		List<CodePoint> copyList = null;
		List<CodePoint> codePointList = splitCodePoints(text);
		// j holds the start index of the current unit; i may move past several code points while
		// the unit is consumed, and the next unit starts at ++i.
		for (int i = 0, j = 0, len = codePointList.size(); i < len; j = ++i)
		{
			CodePoint codePoint = codePointList.get(i);
			if (isEmojiCodePoint(codePoint.codePoint))
			{
				//emoji类型，采用pair计算
				if (codePoint.codePoint >= 0x1F1E6 && codePoint.codePoint <= 0x1F1FF)
				{
					// A regional indicator counts as 1 together with the code point after it,
					// whatever that is, as flags are made of two of them.
					length++;
					//emoji skip
					i++;
					copyList = pickSubList(maxLength, codePointList, copyList, length, j);
				}
				else
				{
					while (true)
					{
						//emoji zwj序列
						if (i + 1 < len && codePointList.get(i + 1).codePoint == 0x200D)
						{
							// A joiner takes itself and the code point after it, so man, ZWJ,
							// laptop counts once.
							i += 2;
							continue;
						}

						//emoji 颜色修饰
						if (i + 1 >= len)
						{
							break;
						}
						int nextCodePoint = codePointList.get(i + 1).codePoint;
						// Variation selectors FE0E/FE0F and the skin-tone modifiers 1F3FB to 1F3FF
						// attach to the emoji before them; any other code point ends the unit.
						if (nextCodePoint != 0xFE0E && nextCodePoint != 0xFE0F && (nextCodePoint < 0x1F3FB || nextCodePoint > 0x1F3FF))
						{
							break;
						}
						i++;
					}

					length++;
					copyList = pickSubList(maxLength, codePointList, copyList, length, j);
				}
			}
			else if (isWideCodePoint(codePoint.codePoint))
			{
				// Wide characters add 1, the same as any other character.
				length++;
				copyList = pickSubList(maxLength, codePointList, copyList, length, j);
			}
			else
			{
				length++;
				copyList = pickSubList(maxLength, codePointList, copyList, length, j);
			}
		}

		// No unit went over the limit, so the full text is returned.
		if (copyList == null)
		{
			copyList = codePointList;
		}

		LengthResult result = new LengthResult();
		// length counts the whole text even when result is cut: with maxLength 2, "abc" gives
		// length 3 and result "ab".
		result.length = length;
		StringBuilder resultBuilder = new StringBuilder();
		for (CodePoint codePoint : copyList)
		{
			resultBuilder.append(codePoint.chars);
		}
		result.result = resultBuilder.toString();

		return result;
	}

	private static List<CodePoint> pickSubList(int maxLength, List<CodePoint> codePointList, List<CodePoint> copyList, float length, int j)
	{
		// Only the first overflow is recorded and later calls return it unchanged; the cut falls
		// before unit j so no unit is split, and when j is 0 the cut moves to before the second
		// unit.
		if (length > maxLength && copyList == null && j > 0)
		{
			// subList is a view of codePointList, which is not changed afterwards.
			copyList = codePointList.subList(0, j);
		}
		return copyList;
	}

	private static List<CodePoint> splitCodePoints(CharSequence text)
	{
		char low;
		int l = text.length();
		List<CodePoint> codePoints = new ArrayList<>();
		for (int i = 0; i < l; i++)
		{
			char chr = text.charAt(i);
			// An unpaired surrogate is kept as its own one-char code point.
			if (isHighSurrogate(chr) && i + 1 < l && isLowSurrogate(low = text.charAt(i + 1)))
			{
				codePoints.add(new CodePoint(toCodePoint(chr, low), new char[]{chr, low}));
				i++;
			}
			else
			{
				codePoints.add(new CodePoint(chr, new char[]{chr}));
			}
		}
		return codePoints;
	}


	private static boolean isHighSurrogate(char ch)
	{
		return ch >= 55296 && ch < 56320;
	}

	private static boolean isEmojiCodePoint(int cp)
	{
		return cp >= 126980 && cp <= 129535 || cp >= '\u2122' && cp <= '\u3299' || cp == '\u00A9' || cp == '\u00AE' || cp == '\u203C' || cp == '\u2049' || cp == '\u0023';
	}

	private static boolean isLowSurrogate(char ch)
	{
		return ch >= 56320 && ch < 57344;
	}

	private static boolean isWideCodePoint(int cp)
	{
		return cp >= 8592 && cp <= 11263 || cp >= 11904 && cp <= 40928 || cp >= 42240 && cp <= 42527 || cp >= 43072 && cp <= 43135 || cp >= 63744 && cp <= 64255 || cp >= 65280 && cp <= 65519 || cp >= 131072 && cp <= 196607;
	}

	private static class CodePoint
	{
		int codePoint;
		char[] chars;

		CodePoint(int codePoint, char[] chars)
		{
			this.codePoint = codePoint;
			this.chars = chars;
		}
	}

	public static class LengthResult
	{
		/**
		 * Holds whole counts only.
		 */
		public float length;

		public String result;

		@Override
		public String toString()
		{
			return "LengthResult{" +
					"length=" + length +
					", result='" + result + '\'' +
					'}';
		}
	}
}

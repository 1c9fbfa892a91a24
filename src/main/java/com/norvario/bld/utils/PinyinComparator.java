/*
 * Orders SortModel items by name, one char at a time: chars with a pinyin4j reading compare by
 * their first reading, and other chars compare by char value. When one name is a prefix of the
 * other, the shorter one comes first. Names must be non-null.
 */
package com.norvario.bld.utils;

import com.norvario.bld.model.SortModel;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 拼音排序类
 */
public class PinyinComparator implements Comparator<SortModel> {
    @Override
    public int compare(SortModel o1, SortModel o2) {
        String name1 = o1.getName();
        String name2 = o2.getName();

        for (int i = 0; i < name1.length() && i < name2.length(); i++) {
            int code1 = name1.charAt(i);
            int code2 = name2.charAt(i);

            if (Character.isSupplementaryCodePoint(code1) || Character.isSupplementaryCodePoint(code2)) i++;

            if (code1 == code2) continue;

            if (Character.isSupplementaryCodePoint(code1) || Character.isSupplementaryCodePoint(code2))
                return code1 - code2;

            String py1 = pinyin((char) code1);
            String py2 = pinyin((char) code2);

            // A char with no pinyin reading, such as 'A' (65), is compared by raw value even
            // against a Chinese char, so it sorts before every Chinese char. Two different chars
            // that share a reading tie here, and the loop moves to the next position.
            if (py1 == null || py2 == null) return code1 - code2;

            if (!py1.equals(py2)) return py1.compareTo(py2);
        }
        return name1.length() - name2.length();
    }

    private static String pinyin(char c) {
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyins == null) {
            return null;
        }
        return pinyins[0];
    }

}

/*
 * Holds six constant int arrays of attribute ids and nothing else, since every member is a static
 * field. Within each array the values run in ascending order, and groupOfSeven, groupOfFour and
 * lastGroupOfSeven are runs of consecutive values.
 */
package com.welvirel.tl.ss.music;

/**
 * Attribute id arrays used for styled attribute lookups.
 */
public final class AttrIdGroups {
    public static final int[] groupOfSeven = {
            2130968631,
            2130968632,
            2130968633,
            2130968634,
            2130968635,
            2130968636,
            2130968637,
    };
    public static final int[] groupOfFour = {
            2130968720,
            2130968721,
            2130968722,
            2130968723,
    };
    /**
     * Unlike the consecutive groups, these values have gaps, so an entry cannot be derived from
     * the first one plus its index.
     */
    public static final int[] groupOfTen = {
            2130968619,
            2130968644,
            2130968647,
            2130968659,
            2130968740,
            2130968749,
            2130968904,
            2130969005,
            2130969077,
            2130969183,
    };
    public static final int[] singleEntry = {
            2130968905,
    };
    public static final int[] groupOfFifteen = {
            2130968621,
            2130968622,
            2130968724,
            2130968829,
            2130969001,
            2130969048,
            2130969051,
            2130969052,
            2130969063,
            2130969064,
            2130969104,
            2130969122,
            2130969182,
            2130969184,
            2130969211,
    };
    public static final int[] lastGroupOfSeven = {
            2130969083,
            2130969084,
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969089,
    };
}

package io.github.ixtavio.noitadroid;

/** The touch controls' pictures as '#' art: one plain solid shape each, every row of a picture equally wide. */
final class TouchIcons {
    private TouchIcons() {}

    /** A plus. */
    static final String[] AIM = {
        "..#..",
        "..#..",
        "#####",
        "..#..",
        "..#..",
    };
    /** A square. */
    static final String[] KICK = {
        "#####",
        "#####",
        "#####",
        "#####",
        "#####",
    };
    /** A disc. */
    static final String[] THROW = {
        ".###.",
        "#####",
        "#####",
        "#####",
        ".###.",
    };
    /** A diamond. */
    static final String[] INTERACT = {
        "..#..",
        ".###.",
        "#####",
        ".###.",
        "..#..",
    };
    /** A wide block. */
    static final String[] BAG = {
        "#######",
        "#######",
        "#######",
    };
    /** A triangle pointing left. */
    static final String[] PREV = {
        "..#",
        ".##",
        "###",
        ".##",
        "..#",
    };
    /** A triangle pointing right. */
    static final String[] NEXT = {
        "#..",
        "##.",
        "###",
        "##.",
        "#..",
    };
    /** A tall bar. */
    static final String[] PAUSE = {
        "###",
        "###",
        "###",
        "###",
        "###",
    };
    /** A wide triangle pointing up. */
    static final String[] FLY = {
        "...#...",
        "..###..",
        ".#####.",
        "#######",
    };
}

/*
 * Defines a fixed vocabulary of facial landmark identifiers and a group of static factories that
 * each return a named subset of them. Every factory builds a brand-new mutable ArrayList through
 * Guava's Lists.newArrayList, so a caller may add, remove or sort the result without affecting
 * what any other caller receives, and no state is shared between calls. The subsets overlap
 * heavily: the whole-face lists contain every point of the eye, eye-nose-and-ear, mouth, jawline
 * and eyebrow-and-ear lists, and differ from one another only in ear bottoms, forehead points and
 * the order of the ear points. Element order inside each list comes from its array literal and
 * mostly does not follow the enum's declaration order, so a position in one of these lists is
 * generally not the constant's ordinal.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.featurepoints;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the landmark enum, a feature-set enum and the subset factories; all members are static,
 * so nothing here keeps per-instance state.
 */
public class FeaturePointsDef {

    /**
     * Returns all 64 constants in declaration order, so list index equals ordinal, unlike most of
     * the hand-written lists below. It is the only list that includes MOUTH_BOTTOM_LIP_2,
     * MOUTH_CENTER and the two eyebrow-bottom points.
     */
    public static List<FeaturePointsDef.FeaturePoints> getAllFeaturePoints() {
        return Lists.newArrayList(FeaturePointsDef.FeaturePoints.values());
    }

    /**
     * Returns a fresh empty list with initial capacity 0 rather than a shared immutable empty
     * list, so a caller may still add points to it; the first add grows the backing array.
     */
    public static List<FeaturePointsDef.FeaturePoints> getEmptyPoints() {
        return new ArrayList<>(0);
    }

    /**
     * Holds 55 points: eye centers, the four face-shape points and chin, eye corners (each eye
     * ordered left, right, top, bottom, unlike the left, top, right, bottom of the enum), 15 mouth
     * points, five nose points, both ear tops, three points per eyebrow and twelve BROW_3D points.
     * Ear bottoms, forehead points, MOUTH_BOTTOM_LIP_2, MOUTH_CENTER and the eyebrow bottoms are
     * left out; 55 plus those 9 gives the enum's 64.
     */
    public static List<FeaturePointsDef.FeaturePoints> getFacePointsWithoutForehead() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER, FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.CHIN_CENTER, FeaturePointsDef.FeaturePoints.LEFT_EYE_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYE_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.MOUTH_LEFT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_2, FeaturePointsDef.FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePointsDef.FeaturePoints.NOSE_TOP, FeaturePointsDef.FeaturePoints.NOSE_RIGHT, FeaturePointsDef.FeaturePoints.NOSE_BOTTOM, FeaturePointsDef.FeaturePoints.NOSE_LEFT, FeaturePointsDef.FeaturePoints.NOSE_BRIDGE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EAR_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EAR_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_BOTTOM});
    }

    /**
     * Same as the forehead-less list with LEFT_EAR_BOTTOM and RIGHT_EAR_BOTTOM inserted right
     * after the ear tops and the three forehead points appended, for 60 in all. Because the
     * insertion lands at index 37, every eyebrow and BROW_3D point sits two positions later than
     * in getFacePointsWithoutForehead: RIGHT_EYEBROW_LEFT moves from index 37 to 39, and the
     * forehead points take indices 57 to 59.
     */
    public static List<FeaturePointsDef.FeaturePoints> getFacePointsWithForeheadA() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER, FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.CHIN_CENTER, FeaturePointsDef.FeaturePoints.LEFT_EYE_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYE_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.MOUTH_LEFT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_2, FeaturePointsDef.FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePointsDef.FeaturePoints.NOSE_TOP, FeaturePointsDef.FeaturePoints.NOSE_RIGHT, FeaturePointsDef.FeaturePoints.NOSE_BOTTOM, FeaturePointsDef.FeaturePoints.NOSE_LEFT, FeaturePointsDef.FeaturePoints.NOSE_BRIDGE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EAR_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EAR_TOP, FeaturePointsDef.FeaturePoints.LEFT_EAR_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePointsDef.FeaturePoints.FOREHEAD_LEFT, FeaturePointsDef.FeaturePoints.FOREHEAD_MIDDLE, FeaturePointsDef.FeaturePoints.FOREHEAD_RIGHT});
    }

    // Same points as getFacePointsWithForeheadA, with the ear points grouped by side
    public static List<FeaturePointsDef.FeaturePoints> getFacePointsWithForeheadB() {
        // Only indices 36 and 37 differ from variant A: here 36 is LEFT_EAR_BOTTOM and 37 is
        // RIGHT_EAR_TOP, while A has RIGHT_EAR_TOP then LEFT_EAR_BOTTOM. Index 38
        // (RIGHT_EAR_BOTTOM) and every other slot match, so swapping one variant for the other
        // changes positional meaning for those two slots only.
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER, FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.CHIN_CENTER, FeaturePointsDef.FeaturePoints.LEFT_EYE_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYE_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.MOUTH_LEFT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_2, FeaturePointsDef.FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePointsDef.FeaturePoints.NOSE_TOP, FeaturePointsDef.FeaturePoints.NOSE_RIGHT, FeaturePointsDef.FeaturePoints.NOSE_BOTTOM, FeaturePointsDef.FeaturePoints.NOSE_LEFT, FeaturePointsDef.FeaturePoints.NOSE_BRIDGE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EAR_TOP, FeaturePointsDef.FeaturePoints.LEFT_EAR_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EAR_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePointsDef.FeaturePoints.FOREHEAD_LEFT, FeaturePointsDef.FeaturePoints.FOREHEAD_MIDDLE, FeaturePointsDef.FeaturePoints.FOREHEAD_RIGHT});
    }

    /**
     * Ten points, each eye in center, left, top, right, bottom order; this matches enum ordinals 0
     * to 9 exactly, so index i here is ordinal i, which the face lists do not preserve.
     */
    public static List<FeaturePointsDef.FeaturePoints> getEyePoints() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER, FeaturePointsDef.FeaturePoints.LEFT_EYE_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER, FeaturePointsDef.FeaturePoints.RIGHT_EYE_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_BOTTOM});
    }

    /**
     * Holds 14 points without the eye centers: the eight eye corners in enum order, then the two
     * upper face-shape points, then both ear bottoms before both ear tops. Apart from the full
     * list and the two forehead face lists, it is the only subset that contains ear bottoms.
     */
    public static List<FeaturePointsDef.FeaturePoints> getEyeCornerAndEarPoints() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_EYE_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYE_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EAR_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePointsDef.FeaturePoints.LEFT_EAR_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Holds 17 points: the ten eye points at the same indices as getEyePoints, then the five nose
     * points in enum order at indices 10 to 14, so those still match their ordinals. The two ear
     * tops come last at indices 15 and 16, although their ordinals are 19 and 21.
     */
    public static List<FeaturePointsDef.FeaturePoints> getEyeNoseAndEarPoints() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER, FeaturePointsDef.FeaturePoints.LEFT_EYE_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER, FeaturePointsDef.FeaturePoints.RIGHT_EYE_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYE_RIGHT, FeaturePointsDef.FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePointsDef.FeaturePoints.NOSE_TOP, FeaturePointsDef.FeaturePoints.NOSE_RIGHT, FeaturePointsDef.FeaturePoints.NOSE_BOTTOM, FeaturePointsDef.FeaturePoints.NOSE_LEFT, FeaturePointsDef.FeaturePoints.NOSE_BRIDGE_TOP, FeaturePointsDef.FeaturePoints.LEFT_EAR_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Holds 20 points: three per plain eyebrow with the right brow first and no eyebrow bottoms,
     * the twelve BROW_3D points right side then left, then the two ear tops. The brow portion is
     * the same sequence that closes getFacePointsWithoutForehead (indices 37 to 54) and precedes
     * the forehead points in both forehead variants.
     */
    public static List<FeaturePointsDef.FeaturePoints> getEyebrowAndEarPoints() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_TOP, FeaturePointsDef.FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_INNER, FeaturePointsDef.FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePointsDef.FeaturePoints.LEFT_EAR_TOP, FeaturePointsDef.FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Holds 15 points in the exact order they occupy in the face lists (indices 15 to 29), which
     * is not enum order: the interpolated points sit between MOUTH_TOP_LIP_1 and MOUTH_TOP_LIP_2.
     * MOUTH_BOTTOM_LIP_2 and MOUTH_CENTER are excluded.
     */
    public static List<FeaturePointsDef.FeaturePoints> getMouthPoints() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.MOUTH_LEFT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_2, FeaturePointsDef.FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_LEFT});
    }

    /**
     * Holds five points in the same order as face-list indices 2 to 6: the two left shape points,
     * the two right shape points, then the chin, which in the enum sits after the ear points at
     * ordinal 23.
     */
    public static List<FeaturePointsDef.FeaturePoints> getJawlinePoints() {
        return Lists.newArrayList(new FeaturePointsDef.FeaturePoints[]{FeaturePointsDef.FeaturePoints.LEFT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_TOP, FeaturePointsDef.FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePointsDef.FeaturePoints.CHIN_CENTER});
    }

    /**
     * Identifiers only, with no coordinates attached; ordinals follow declaration order, so
     * inserting or reordering constants shifts the ordinal of every later constant and changes the
     * order getAllFeaturePoints returns.
     */
    public static enum FeaturePoints {
        LEFT_EYE_CENTER,
        LEFT_EYE_LEFT,
        LEFT_EYE_TOP,
        LEFT_EYE_RIGHT,
        LEFT_EYE_BOTTOM,
        RIGHT_EYE_CENTER,
        RIGHT_EYE_LEFT,
        RIGHT_EYE_TOP,
        RIGHT_EYE_RIGHT,
        RIGHT_EYE_BOTTOM,
        NOSE_TOP,
        NOSE_RIGHT,
        NOSE_BOTTOM,
        NOSE_LEFT,
        NOSE_BRIDGE_TOP,
        LEFT_SHAPE_TOP,
        LEFT_SHAPE_BOTTOM,
        RIGHT_SHAPE_TOP,
        RIGHT_SHAPE_BOTTOM,
        /**
         * The ear constants run top then bottom per side (left top, left bottom, right top, right
         * bottom), the order getFacePointsWithForeheadB uses. Variant A lists both tops before
         * both bottoms, and getEyeCornerAndEarPoints lists both bottoms before both tops.
         */
        LEFT_EAR_TOP,
        LEFT_EAR_BOTTOM,
        RIGHT_EAR_TOP,
        RIGHT_EAR_BOTTOM,
        CHIN_CENTER,
        MOUTH_LEFT_CORNER,
        MOUTH_RIGHT_CORNER,
        MOUTH_TOP_LIP_1,
        MOUTH_TOP_LIP_2,
        MOUTH_BOTTOM_LIP_1,
        /**
         * MOUTH_BOTTOM_LIP_2, like MOUTH_CENTER and both EYEBROW_BOTTOM constants, appears in
         * getAllFeaturePoints but in none of the hand-written subsets.
         */
        MOUTH_BOTTOM_LIP_2,
        MOUTH_INTERP_TOP_LEFT,
        MOUTH_INTERP_TOP_RIGHT,
        MOUTH_INTERP_BOTTOM_LEFT,
        MOUTH_INTERP_BOTTOM_RIGHT,
        MOUTH_INTERP_LOWER_RIGHT,
        MOUTH_INTERP_LOWER_LEFT,
        MOUTH_INTERP_UPPER_RIGHT,
        MOUTH_INTERP_UPPER_LEFT,
        MOUTH_INTERP_INNER_RIGHT,
        MOUTH_INTERP_INNER_LEFT,
        MOUTH_CENTER,
        RIGHT_EYEBROW_LEFT,
        RIGHT_EYEBROW_TOP,
        RIGHT_EYEBROW_RIGHT,
        RIGHT_EYEBROW_BOTTOM,
        LEFT_EYEBROW_LEFT,
        LEFT_EYEBROW_TOP,
        LEFT_EYEBROW_RIGHT,
        LEFT_EYEBROW_BOTTOM,
        BROW_3D_RIGHT_OUTER,
        BROW_3D_RIGHT_TOP_OUTER,
        BROW_3D_RIGHT_TOP_MIDDLE,
        BROW_3D_RIGHT_TOP_INNER,
        BROW_3D_RIGHT_INNER,
        BROW_3D_RIGHT_BOTTOM,
        BROW_3D_LEFT_OUTER,
        BROW_3D_LEFT_TOP_OUTER,
        BROW_3D_LEFT_TOP_MIDDLE,
        BROW_3D_LEFT_TOP_INNER,
        BROW_3D_LEFT_INNER,
        BROW_3D_LEFT_BOTTOM,
        /**
         * Declared middle, left, right, whereas every list that names forehead points orders them
         * left, middle, right.
         */
        FOREHEAD_MIDDLE,
        FOREHEAD_LEFT,
        FOREHEAD_RIGHT
    }

    /**
     * Twelve constants with ordinals 0 to 11; no method in this class maps a set to any of the
     * point lists above.
     */
    public static enum FeatureSets {
        SKIN_SET,
        RESHAPE_SET,
        PIMPLE_SET,
        EYE_SET,
        CONTOUR_NOSE_SET,
        MOUTH_SET,
        EYEBROW_SET,
        LOOK_SET,
        FACE_TATTOO_SET,
        HAIR_SET,
        EYE_FEATURE_SET,
        ACCESSORY_SET
    }
}

/*
 * Pairs each reported skin-care feature string with a SkinCareDaily score, and maps a score back
 * to its feature constant.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit.SkinCareDaily.Score;

public enum SkinCareFeatureName
{
	ALL("all", Score.ALL),
	SPOTS("spot", Score.SPOT),
	WRINKLES("wrinkle", Score.WRINKLE),
	TEXTURE("texture", Score.TEXTURE),
	DARK_CIRCLE("dark_circle", Score.DARK_CIRCLE);

	SkinCareFeatureName(String name, Score score)
	{
		this.name = name;
		this.score = score;
	}

	private final String name;

	public String getName()
	{
		return name;
	}

	private final Score score;

	/**
	 * Scans values() in declaration order. Score.SPOT gives SPOTS, and a score that matches no
	 * constant, including null, falls back to ALL.
	 */
	public static SkinCareFeatureName fromScore(Score score)
	{
		for (SkinCareFeatureName featureName : values())
		{
			if (featureName.score == score)
			{
				return featureName;
			}
		}
		return ALL;
	}
}

/*
 * Builds the acne score event: one grade plus pimple, blackhead and mark counts for the left,
 * front and right regions, each stored as decimal text under its argument name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import java.util.Map;

public class AcneScoreEvent extends FlurryEvent
{
	public AcneScoreEvent(final int gea_grade, final int left_pimples, final int left_blackheads, final int left_marks
			, final int front_pimples, final int front_blackheads, final int front_marks, final int right_pimples, final int right_blackheads
			, final int right_marks)
	{
		super("YMK_Acne_Score", "1");
		// Values go into the map from createBaseParams, so they join its entries rather than
		// replacing the map; a count of 3 is stored as "3".
		final Map<String,String> params = createBaseParams();
		params.put("gea_grade", String.valueOf(gea_grade));
		params.put("left_pimples", String.valueOf(left_pimples));
		params.put("left_blackheads", String.valueOf(left_blackheads));
		params.put("left_marks", String.valueOf(left_marks));
		params.put("front_pimples", String.valueOf(front_pimples));
		params.put("front_blackheads", String.valueOf(front_blackheads));
		params.put("front_marks", String.valueOf(front_marks));
		params.put("right_pimples", String.valueOf(right_pimples));
		params.put("right_blackheads", String.valueOf(right_blackheads));
		params.put("right_marks", String.valueOf(right_marks));
		setParams(params);
	}
}

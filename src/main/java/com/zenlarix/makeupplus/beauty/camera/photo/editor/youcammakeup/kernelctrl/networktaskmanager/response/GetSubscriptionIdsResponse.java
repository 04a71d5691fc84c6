/*
 * Plain model for a reply holding a status string and a list of subscription id strings.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetSubscriptionIdsResponse extends Model {
    public String status;
    public ArrayList<String> result;
}

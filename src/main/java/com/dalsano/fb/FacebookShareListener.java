/*
 * Callbacks a Facebook share flow reports through: credentials with token, expiry, name, image URL
 * and user id; the id of a wall post; or a wall post error message.
 */
package com.dalsano.fb;

public interface FacebookShareListener
{
  void onCredentials(String accessToken, long accessExpires, String name, String imageUrl, String userId);
  void onWallPost(String postID);
  void onWallPostError(String errorMsg);
}

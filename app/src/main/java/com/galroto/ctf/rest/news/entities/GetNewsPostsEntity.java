/*
 * Wraps a list of news post data in an unpaged JSON collection, converting each item through
 * GetNewsPostEntity.fromNewsPostData with one shared resource version.
 */
package com.galroto.ctf.rest.news.entities;

import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetNewsPostsEntity extends UnpagedEntityCollection<GetNewsPostEntity> {

  @JsonCreator
  public GetNewsPostsEntity(Collection<GetNewsPostEntity> items) {
    super(items);
  }

  /**
   * Passing a count of 0 disables the limit, so every post in the list is converted.
   */
  public static GetNewsPostsEntity fromNewsPostList(List<NewsPostData> newsPostList, int entityVersion) {
    return fromNewsPostList(newsPostList, 0, entityVersion);
  }

  public static GetNewsPostsEntity fromNewsPostList(List<NewsPostData> newsPostList, int count, int entityVersion) {
    Collection<GetNewsPostEntity> entities = new ArrayList<>();

    for (NewsPostData newsPostData : newsPostList) {
   	  GetNewsPostEntity entity = GetNewsPostEntity.fromNewsPostData(newsPostData,
    		  entityVersion);
      entities.add(entity);
      // A positive count caps the result: with count 3 and five posts, the loop stops after the
      // third entity is added; zero or a negative count keeps all.
      if (count > 0 && count <= entities.size()) {
        break;
      }
    }

    return new GetNewsPostsEntity(entities);
  }
}

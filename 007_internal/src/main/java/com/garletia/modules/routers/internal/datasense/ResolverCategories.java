/*
 * Holds the category name that the streaming map metadata resolvers share.
 */
package com.garletia.modules.routers.internal.datasense;

public final class ResolverCategories {

  public static final String STREAMING_MAP_RESOLVER_CATEGORY = "StreamingForeach";

  private ResolverCategories() {}
}

/*
 * Declares RankView_l, a RankView subclass that adds no behaviour of its own.
 */
package com.velnovik.pokertpv;

public class RankView_l extends RankView
{
}

/*
 * Lets the model package use rss.RssItem as RSSItem.
 */
package model

typealias RSSItem = rss.RssItem

/*
 * Converts a CarrouselItem into a Carousel, mapping each record through toRecordBook.
 */
package carouselmappers

import carousel.Carousel
import mappers.toRecordBook
import pj.CarrouselItem

fun CarrouselItem.toCarousel() = Carousel(id, title, type, records.map { it.toRecordBook() })

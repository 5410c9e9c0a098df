package bookclub

/** The book club experiences shown in the carousel. */
typealias BookClubCarousel = jk.BookClubExperience

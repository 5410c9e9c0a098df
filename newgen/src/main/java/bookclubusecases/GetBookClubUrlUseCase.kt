/*
 * Makes vn.GetBookClubUrlUseCase available under package bookclubusecases as the same class.
 */
package bookclubusecases

typealias GetBookClubUrlUseCase = vn.GetBookClubUrlUseCase

/*
 * Re-exports the app-start, opened-resource and app-recommendation use cases from usecases under
 * the same names in ro.
 */
package ro

typealias GetAppStarts = usecases.GetAppStarts
typealias SetAppStarts = usecases.SetAppStarts
typealias GetResourcesOpened = usecases.GetResourcesOpened
typealias SetResourcesOpened = usecases.SetResourcesOpened
typealias GetUserCanRecommendApp = usecases.GetUserCanRecommendApp
typealias SetUserWantsToRecommendApp = usecases.SetUserWantsToRecommendApp

/*
 * Creates one BiometricsRepository on the first getInstance call and returns that same instance
 * afterwards.
 */
package app.applock

internal object BiometricsRepositoryProvider {
	private var repository: BiometricsRepository? = null

	@JvmStatic
	fun getInstance(): BiometricsRepository {
			if (repository == null) {
				repository = BiometricsRepository()
			}

			return repository as BiometricsRepository
		}
}

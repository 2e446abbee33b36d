/*
 * Lists the API versions a caller can choose, including a Latest option.
 */
package app.config

enum class ApiVersion {
    V3_1, V3_2, Latest
}

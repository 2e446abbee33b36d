/*
 * Turns a bitmask byte array into the names of the categories whose bits are set. It uses a fixed
 * table that pairs each name with a bit position. Position n sits in byte n / 8 at bit n % 8,
 * counting from the least significant bit.
 */
package app.filter

object CategoryCatalog {
  /**
   * Values run from 1 to 70, so bit 0 of byte 0 is never read, and an array needs 9 bytes to cover
   * every category.
   */
  private val categories = listOf(
    Category("ads", 1),
    Category("advice", 2),
    Category("alcohol", 3),
    Category("astrology", 4),
    Category("auto", 5),
    Category("blogs", 6),
    Category("business", 7),
    Category("computersandsoftware", 8),
    Category("drugs", 9),
    Category("education", 10),
    Category("entertainment", 11),
    Category("filesharing", 12),
    Category("financial", 13),
    Category("food", 14),
    Category("gambling", 15),
    Category("games", 16),
    Category("government", 17),
    Category("hacking", 18),
    Category("hate", 19),
    Category("health", 20),
    Category("hobbies", 21),
    Category("hosting", 22),
    Category("illegal", 23),
    Category("illegalactivities", 24),
    Category("im", 25),
    Category("jobsearch", 26),
    Category("kids", 27),
    Category("lifestyle", 28),
    Category("lingerie", 29),
    Category("marijuana", 30),
    Category("maturecontent", 31),
    Category("misc", 32),
    Category("narcotics", 33),
    Category("narcoticsgeneral", 34),
    Category("news", 35),
    Category("nudity", 36),
    Category("occult", 37),
    Category("onlinedating", 38),
    Category("onlinepay", 39),
    Category("onlinephotos", 40),
    Category("onlineshop", 41),
    Category("pets", 42),
    Category("pharmacy", 43),
    Category("piracy", 44),
    Category("porn", 45),
    Category("portals", 46),
    Category("radiomusic", 47),
    Category("realestate", 48),
    Category("religion", 49),
    Category("searchengines", 50),
    Category("sextoys", 51),
    Category("sexualcontent", 52),
    Category("sexualeducation", 53),
    Category("socialnetworks", 54),
    Category("society", 55),
    Category("sports", 56),
    Category("suicide", 57),
    Category("tabloids", 58),
    Category("timewasters", 59),
    Category("tobacco", 60),
    Category("travel", 61),
    Category("videos", 62),
    Category("weapons", 63),
    Category("webmail", 64),
    Category("webproxy", 65),
    Category("violentcartoons", 66),
    Category("parked", 67),
    Category("adsnetwork", 68),
    Category("trackers", 69),
    Category("internal", 70),
  )

  fun decodeCategories(encodedCategories: ByteArray): List<String> {
    val result = mutableListOf<String>()
    categories.forEach { category ->
      val byteNumber = category.value / 8
      // For example, value 70 gives byte 8 and bit 6, which is mask 64, while value 1 gives byte 0
      // and mask 2.
      val bitNumber = category.value % 8
      // A category whose byte lies past the end of the array counts as unset, so a short or empty
      // array yields fewer names rather than failing.
      if (byteNumber >= 0 && byteNumber < encodedCategories.size &&
        (encodedCategories[byteNumber].toInt() and (1 shl bitNumber)) != 0
      ) {
        // Names are appended in table order, not in the order their bits appear in the input.
        result.add(category.name)
      }
    }
    return result
  }

  data class Category(val name: String, val value: Int)
}

/*
 * Runs a configurable cleanup pipeline over one input string and keeps statistics about what it
 * changed. normalize applies ten flag-gated steps in a fixed order, plus token collection and an
 * ASCII letter count that always run; each step reads and overwrites the shared text field and
 * returns this so the steps chain. Link removal and token collection fill the entities, tokens,
 * terms and spans sets, and maskSpans then uses those spans as character offsets into text, so
 * text must not change between collectTokens and maskSpans. Later steps decompose, drop marks and
 * surrogate pairs, fold look-alike characters through the static table, mask terms and digit-heavy
 * words, and lowercase. Callers read the result and counters through the getters afterwards.
 */
package app.lambada;

import reporting.ErrorReporter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import app.platform.Logger;
import tokenizer.TokenFinder;
import unicode.UnicodeNormalizer;

/**
 * An instance holds state for one input. The counters and sets only grow and nothing resets them,
 * so a second normalize call works on the already normalized text and adds to the earlier counts
 * and sets.
 */
public class TextNormalizer {

  // Look-alike code point -> replacement; a value above 0xffff holds two chars (high half first)
  private static final Map<Integer, Integer> confusables = MapBuilder.ofEntries(new Map.Entry[] {
    MapEntries.entry(73, 108),
    MapEntries.entry(945, 97),
    MapEntries.entry(913, 65),
    MapEntries.entry(914, 66),
    MapEntries.entry(949, 42899),
    MapEntries.entry(948, 7839),
    MapEntries.entry(917, 69),
    MapEntries.entry(988, 70),
    MapEntries.entry(919, 72),
    MapEntries.entry(305, 105),
    MapEntries.entry(953, 105),
    MapEntries.entry(922, 75),
    MapEntries.entry(921, 108),
    MapEntries.entry(1575, 108),
    MapEntries.entry(924, 77),
    MapEntries.entry(925, 78),
    MapEntries.entry(951, 110),
    MapEntries.entry(959, 111),
    MapEntries.entry(963, 111),
    MapEntries.entry(1607, 111),
    MapEntries.entry(927, 79),
    MapEntries.entry(952, 79),
    MapEntries.entry(920, 79),
    MapEntries.entry(961, 112),
    MapEntries.entry(929, 80),
    MapEntries.entry(966, 632),
    MapEntries.entry(954, 312),
    MapEntries.entry(946, 223),
    MapEntries.entry(931, 425),
    MapEntries.entry(932, 84),
    MapEntries.entry(964, 7451),
    MapEntries.entry(965, 117),
    MapEntries.entry(957, 118),
    MapEntries.entry(923, 581),
    MapEntries.entry(935, 88),
    MapEntries.entry(947, 121),
    MapEntries.entry(933, 89),
    MapEntries.entry(918, 90),
    MapEntries.entry(451, 33),
    MapEntries.entry(660, 63),
    MapEntries.entry(577, 63),
    MapEntries.entry(42895, 183),
    MapEntries.entry(5246, 98),
    MapEntries.entry(5242, 100),
    MapEntries.entry(5272, 74),
    MapEntries.entry(5302, 76),
    MapEntries.entry(5238, 80),
    MapEntries.entry(5207, 85),
    MapEntries.entry(5178, 86),
    MapEntries.entry(5180, 581),
    MapEntries.entry(42892, 39),
    MapEntries.entry(385, 66),
    MapEntries.entry(394, 68),
    MapEntries.entry(420, 80),
    MapEntries.entry(428, 84),
    MapEntries.entry(435, 89),
    MapEntries.entry(42872, 38),
    MapEntries.entry(1098, 98),
    MapEntries.entry(240, 8706),
    MapEntries.entry(8798, 3998571),
    MapEntries.entry(42999, 12540),
    MapEntries.entry(42842, 50),
    MapEntries.entry(423, 50),
    MapEntries.entry(443, 50),
    MapEntries.entry(42923, 51),
    MapEntries.entry(540, 51),
    MapEntries.entry(439, 51),
    MapEntries.entry(42858, 51),
    MapEntries.entry(444, 53),
    MapEntries.entry(547, 56),
    MapEntries.entry(546, 56),
    MapEntries.entry(42862, 57),
    MapEntries.entry(9082, 97),
    MapEntries.entry(593, 97),
    MapEntries.entry(1072, 97),
    MapEntries.entry(11766, 867),
    MapEntries.entry(1040, 65),
    MapEntries.entry(5034, 65),
    MapEntries.entry(5573, 65),
    MapEntries.entry(42222, 65),
    MapEntries.entry(9078, 97),
    MapEntries.entry(42803, 6357089),
    MapEntries.entry(42802, 4259905),
    MapEntries.entry(230, 6357093),
    MapEntries.entry(1237, 6357093),
    MapEntries.entry(198, 4259909),
    MapEntries.entry(1236, 4259909),
    MapEntries.entry(42805, 6357103),
    MapEntries.entry(42804, 4259919),
    MapEntries.entry(42807, 6357109),
    MapEntries.entry(42806, 4259925),
    MapEntries.entry(42809, 6357110),
    MapEntries.entry(42811, 6357110),
    MapEntries.entry(42808, 4259926),
    MapEntries.entry(42810, 4259926),
    MapEntries.entry(42813, 6357113),
    MapEntries.entry(42812, 4259929),
    MapEntries.entry(43898, 65),
    MapEntries.entry(8704, 11375),
    MapEntries.entry(5572, 11375),
    MapEntries.entry(42223, 11375),
    MapEntries.entry(388, 98),
    MapEntries.entry(1068, 98),
    MapEntries.entry(5071, 98),
    MapEntries.entry(5234, 98),
    MapEntries.entry(5551, 98),
    MapEntries.entry(42932, 66),
    MapEntries.entry(1042, 66),
    MapEntries.entry(5108, 66),
    MapEntries.entry(5623, 66),
    MapEntries.entry(42192, 66),
    MapEntries.entry(595, 98),
    MapEntries.entry(5235, 98),
    MapEntries.entry(387, 98),
    MapEntries.entry(386, 98),
    MapEntries.entry(1041, 98),
    MapEntries.entry(384, 98),
    MapEntries.entry(1165, 98),
    MapEntries.entry(1164, 98),
    MapEntries.entry(1123, 98),
    MapEntries.entry(1122, 98),
    MapEntries.entry(5247, 98),
    MapEntries.entry(5256, 98),
    MapEntries.entry(1067, 98),
    MapEntries.entry(1074, 665),
    MapEntries.entry(5116, 665),
    MapEntries.entry(7428, 99),
    MapEntries.entry(11429, 99),
    MapEntries.entry(1089, 99),
    MapEntries.entry(43951, 99),
    MapEntries.entry(11757, 872),
    MapEntries.entry(11428, 67),
    MapEntries.entry(1057, 67),
    MapEntries.entry(5087, 67),
    MapEntries.entry(42202, 67),
    MapEntries.entry(162, 6488888),
    MapEntries.entry(572, 6488888),
    MapEntries.entry(8353, 4399339),
    MapEntries.entry(1195, 99),
    MapEntries.entry(1194, 67),
    MapEntries.entry(391, 67),
    MapEntries.entry(8948, 42899),
    MapEntries.entry(603, 42899),
    MapEntries.entry(11401, 42899),
    MapEntries.entry(1108, 42899),
    MapEntries.entry(1297, 42899),
    MapEntries.entry(43931, 42899),
    MapEntries.entry(8364, 42898),
    MapEntries.entry(11400, 42898),
    MapEntries.entry(1028, 42898),
    MapEntries.entry(9079, 42899),
    MapEntries.entry(893, 42815),
    MapEntries.entry(1023, 42814),
    MapEntries.entry(1281, 100),
    MapEntries.entry(5095, 100),
    MapEntries.entry(5231, 100),
    MapEntries.entry(42194, 100),
    MapEntries.entry(5024, 68),
    MapEntries.entry(5598, 68),
    MapEntries.entry(5610, 68),
    MapEntries.entry(42195, 68),
    MapEntries.entry(599, 100),
    MapEntries.entry(598, 100),
    MapEntries.entry(396, 100),
    MapEntries.entry(273, 100),
    MapEntries.entry(272, 68),
    MapEntries.entry(208, 68),
    MapEntries.entry(393, 68),
    MapEntries.entry(42874, 42873),
    MapEntries.entry(5243, 100),
    MapEntries.entry(5255, 100),
    MapEntries.entry(676, 6554141),
    MapEntries.entry(675, 6553722),
    MapEntries.entry(677, 6554257),
    MapEntries.entry(43888, 7429),
    MapEntries.entry(11833, 7839),
    MapEntries.entry(1390, 7839),
    MapEntries.entry(5495, 7839),
    MapEntries.entry(8494, 101),
    MapEntries.entry(43826, 101),
    MapEntries.entry(1077, 101),
    MapEntries.entry(1213, 101),
    MapEntries.entry(11767, 868),
    MapEntries.entry(8959, 69),
    MapEntries.entry(1045, 69),
    MapEntries.entry(11577, 69),
    MapEntries.entry(5036, 69),
    MapEntries.entry(42224, 69),
    MapEntries.entry(583, 6619960),
    MapEntries.entry(582, 4522808),
    MapEntries.entry(1215, 101),
    MapEntries.entry(43900, 7431),
    MapEntries.entry(601, 477),
    MapEntries.entry(1241, 477),
    MapEntries.entry(8707, 398),
    MapEntries.entry(11578, 398),
    MapEntries.entry(42225, 398),
    MapEntries.entry(602, 31261406),
    MapEntries.entry(7444, 31260783),
    MapEntries.entry(1240, 399),
    MapEntries.entry(1296, 400),
    MapEntries.entry(5067, 400),
    MapEntries.entry(7432, 604),
    MapEntries.entry(1079, 604),
    MapEntries.entry(1177, 604),
    MapEntries.entry(42909, 666),
    MapEntries.entry(43829, 102),
    MapEntries.entry(42905, 102),
    MapEntries.entry(7837, 102),
    MapEntries.entry(1412, 102),
    MapEntries.entry(42904, 70),
    MapEntries.entry(5556, 70),
    MapEntries.entry(42205, 70),
    MapEntries.entry(402, 102),
    MapEntries.entry(401, 70),
    MapEntries.entry(7534, 102),
    MapEntries.entry(681, 6685003),
    MapEntries.entry(5559, 43003),
    MapEntries.entry(609, 103),
    MapEntries.entry(7555, 103),
    MapEntries.entry(397, 103),
    MapEntries.entry(1409, 103),
    MapEntries.entry(1292, 71),
    MapEntries.entry(5056, 71),
    MapEntries.entry(5107, 71),
    MapEntries.entry(42198, 71),
    MapEntries.entry(608, 103),
    MapEntries.entry(485, 103),
    MapEntries.entry(484, 71),
    MapEntries.entry(403, 71),
    MapEntries.entry(1293, 610),
    MapEntries.entry(43920, 610),
    MapEntries.entry(5115, 610),
    MapEntries.entry(1211, 104),
    MapEntries.entry(1392, 104),
    MapEntries.entry(5058, 104),
    MapEntries.entry(11406, 72),
    MapEntries.entry(1053, 72),
    MapEntries.entry(5051, 72),
    MapEntries.entry(5500, 72),
    MapEntries.entry(42215, 72),
    MapEntries.entry(614, 104),
    MapEntries.entry(42645, 104),
    MapEntries.entry(5106, 104),
    MapEntries.entry(11367, 72),
    MapEntries.entry(1186, 72),
    MapEntries.entry(295, 104),
    MapEntries.entry(1115, 104),
    MapEntries.entry(294, 72),
    MapEntries.entry(1225, 72),
    MapEntries.entry(1223, 72),
    MapEntries.entry(1085, 668),
    MapEntries.entry(43915, 668),
    MapEntries.entry(1187, 668),
    MapEntries.entry(1226, 668),
    MapEntries.entry(1224, 668),
    MapEntries.entry(1290, 502),
    MapEntries.entry(43904, 11382),
    MapEntries.entry(880, 11381),
    MapEntries.entry(5032, 11381),
    MapEntries.entry(5040, 11381),
    MapEntries.entry(42673, 11381),
    MapEntries.entry(42901, 42791),
    MapEntries.entry(9075, 105),
    MapEntries.entry(618, 105),
    MapEntries.entry(617, 105),
    MapEntries.entry(1110, 105),
    MapEntries.entry(42567, 105),
    MapEntries.entry(1231, 105),
    MapEntries.entry(43893, 105),
    MapEntries.entry(5029, 105),
    MapEntries.entry(9080, 105),
    MapEntries.entry(616, 105),
    MapEntries.entry(7547, 105),
    MapEntries.entry(7548, 105),
    MapEntries.entry(1011, 106),
    MapEntries.entry(1112, 106),
    MapEntries.entry(42930, 74),
    MapEntries.entry(895, 74),
    MapEntries.entry(1032, 74),
    MapEntries.entry(5035, 74),
    MapEntries.entry(5261, 74),
    MapEntries.entry(42201, 74),
    MapEntries.entry(585, 106),
    MapEntries.entry(584, 74),
    MapEntries.entry(5273, 74),
    MapEntries.entry(1397, 567),
    MapEntries.entry(43899, 7434),
    MapEntries.entry(11412, 75),
    MapEntries.entry(1050, 75),
    MapEntries.entry(5094, 75),
    MapEntries.entry(5845, 75),
    MapEntries.entry(42199, 75),
    MapEntries.entry(409, 107),
    MapEntries.entry(11369, 75),
    MapEntries.entry(1178, 75),
    MapEntries.entry(8365, 75),
    MapEntries.entry(42816, 75),
    MapEntries.entry(1182, 75),
    MapEntries.entry(408, 75),
    MapEntries.entry(1472, 108),
    MapEntries.entry(124, 108),
    MapEntries.entry(8739, 108),
    MapEntries.entry(9213, 108),
    MapEntries.entry(1633, 108),
    MapEntries.entry(1777, 108),
    MapEntries.entry(406, 108),
    MapEntries.entry(448, 108),
    MapEntries.entry(11410, 108),
    MapEntries.entry(1030, 108),
    MapEntries.entry(1216, 108),
    MapEntries.entry(1493, 108),
    MapEntries.entry(1503, 108),
    MapEntries.entry(1994, 108),
    MapEntries.entry(11599, 108),
    MapEntries.entry(5825, 108),
    MapEntries.entry(42226, 108),
    MapEntries.entry(11472, 76),
    MapEntries.entry(5086, 76),
    MapEntries.entry(5290, 76),
    MapEntries.entry(42209, 76),
    MapEntries.entry(322, 7078712),
    MapEntries.entry(321, 4981560),
    MapEntries.entry(621, 7078696),
    MapEntries.entry(407, 108),
    MapEntries.entry(410, 108),
    MapEntries.entry(619, 108),
    MapEntries.entry(1651, 7079509),
    MapEntries.entry(5303, 108),
    MapEntries.entry(1521, 108),
    MapEntries.entry(8214, 7077996),
    MapEntries.entry(8741, 7077996),
    MapEntries.entry(449, 7077996),
    MapEntries.entry(1520, 7077996),
    MapEntries.entry(1070, 7077967),
    MapEntries.entry(682, 7078003),
    MapEntries.entry(8374, 7078004),
    MapEntries.entry(622, 7078429),
    MapEntries.entry(683, 7078010),
    MapEntries.entry(1650, 7079540),
    MapEntries.entry(11473, 671),
    MapEntries.entry(43950, 671),
    MapEntries.entry(1018, 77),
    MapEntries.entry(11416, 77),
    MapEntries.entry(1052, 77),
    MapEntries.entry(5047, 77),
    MapEntries.entry(5616, 77),
    MapEntries.entry(5846, 77),
    MapEntries.entry(42207, 77),
    MapEntries.entry(1229, 77),
    MapEntries.entry(11752, 7647),
    MapEntries.entry(1400, 110),
    MapEntries.entry(1404, 110),
    MapEntries.entry(11418, 78),
    MapEntries.entry(42208, 78),
    MapEntries.entry(627, 110),
    MapEntries.entry(414, 110),
    MapEntries.entry(413, 78),
    MapEntries.entry(7536, 110),
    MapEntries.entry(887, 7438),
    MapEntries.entry(1080, 7438),
    MapEntries.entry(3074, 111),
    MapEntries.entry(3202, 111),
    MapEntries.entry(3330, 111),
    MapEntries.entry(3458, 111),
    MapEntries.entry(2406, 111),
    MapEntries.entry(2662, 111),
    MapEntries.entry(2790, 111),
    MapEntries.entry(3046, 111),
    MapEntries.entry(3174, 111),
    MapEntries.entry(3302, 111),
    MapEntries.entry(3430, 111),
    MapEntries.entry(3664, 111),
    MapEntries.entry(3792, 111),
    MapEntries.entry(4160, 111),
    MapEntries.entry(1637, 111),
    MapEntries.entry(1781, 111),
    MapEntries.entry(7439, 111),
    MapEntries.entry(7441, 111),
    MapEntries.entry(43837, 111),
    MapEntries.entry(11423, 111),
    MapEntries.entry(1086, 111),
    MapEntries.entry(4351, 111),
    MapEntries.entry(1413, 111),
    MapEntries.entry(1505, 111),
    MapEntries.entry(1726, 111),
    MapEntries.entry(1729, 111),
    MapEntries.entry(1749, 111),
    MapEntries.entry(3360, 111),
    MapEntries.entry(4125, 111),
    MapEntries.entry(1984, 79),
    MapEntries.entry(2534, 79),
    MapEntries.entry(2918, 79),
    MapEntries.entry(12295, 79),
    MapEntries.entry(11422, 79),
    MapEntries.entry(1054, 79),
    MapEntries.entry(1365, 79),
    MapEntries.entry(11604, 79),
    MapEntries.entry(4816, 79),
    MapEntries.entry(2848, 79),
    MapEntries.entry(42227, 79),
    MapEntries.entry(1791, 7275266),
    MapEntries.entry(248, 7275320),
    MapEntries.entry(43838, 7275320),
    MapEntries.entry(216, 5178168),
    MapEntries.entry(11585, 5178168),
    MapEntries.entry(629, 7275317),
    MapEntries.entry(42827, 7275317),
    MapEntries.entry(1257, 7275317),
    MapEntries.entry(1139, 7275317),
    MapEntries.entry(43918, 7275317),
    MapEntries.entry(43963, 7275317),
    MapEntries.entry(8854, 5178165),
    MapEntries.entry(8861, 5178165),
    MapEntries.entry(9068, 5178165),
    MapEntries.entry(415, 5178165),
    MapEntries.entry(42826, 5178165),
    MapEntries.entry(1256, 5178165),
    MapEntries.entry(1138, 5178165),
    MapEntries.entry(11569, 5178165),
    MapEntries.entry(5054, 5178165),
    MapEntries.entry(5099, 5178165),
    MapEntries.entry(43892, 111),
    MapEntries.entry(5028, 79),
    MapEntries.entry(339, 7274597),
    MapEntries.entry(338, 5177413),
    MapEntries.entry(630, 7281927),
    MapEntries.entry(8734, 7274607),
    MapEntries.entry(42831, 7274607),
    MapEntries.entry(42649, 7274607),
    MapEntries.entry(42830, 5177423),
    MapEntries.entry(42648, 5177423),
    MapEntries.entry(4112, 7278636),
    MapEntries.entry(8580, 596),
    MapEntries.entry(7440, 596),
    MapEntries.entry(891, 596),
    MapEntries.entry(8579, 390),
    MapEntries.entry(1021, 390),
    MapEntries.entry(42203, 390),
    MapEntries.entry(43839, 596),
    MapEntries.entry(43874, 39059557),
    MapEntries.entry(9076, 112),
    MapEntries.entry(11427, 112),
    MapEntries.entry(1088, 112),
    MapEntries.entry(11426, 80),
    MapEntries.entry(1056, 80),
    MapEntries.entry(5090, 80),
    MapEntries.entry(5229, 80),
    MapEntries.entry(42193, 80),
    MapEntries.entry(421, 112),
    MapEntries.entry(7549, 112),
    MapEntries.entry(5239, 112),
    MapEntries.entry(5254, 80),
    MapEntries.entry(7465, 7448),
    MapEntries.entry(43954, 7448),
    MapEntries.entry(11435, 632),
    MapEntries.entry(1092, 632),
    MapEntries.entry(1307, 113),
    MapEntries.entry(1379, 113),
    MapEntries.entry(1382, 113),
    MapEntries.entry(11605, 81),
    MapEntries.entry(672, 113),
    MapEntries.entry(7568, 587),
    MapEntries.entry(7435, 312),
    MapEntries.entry(11413, 312),
    MapEntries.entry(1082, 312),
    MapEntries.entry(43958, 312),
    MapEntries.entry(1179, 312),
    MapEntries.entry(1183, 312),
    MapEntries.entry(43847, 114),
    MapEntries.entry(43848, 114),
    MapEntries.entry(7462, 114),
    MapEntries.entry(11397, 114),
    MapEntries.entry(1075, 114),
    MapEntries.entry(43905, 114),
    MapEntries.entry(422, 82),
    MapEntries.entry(5025, 82),
    MapEntries.entry(5074, 82),
    MapEntries.entry(5511, 82),
    MapEntries.entry(42211, 82),
    MapEntries.entry(637, 114),
    MapEntries.entry(636, 114),
    MapEntries.entry(589, 114),
    MapEntries.entry(1171, 114),
    MapEntries.entry(7538, 114),
    MapEntries.entry(1169, 114),
    MapEntries.entry(43889, 640),
    MapEntries.entry(43938, 640),
    MapEntries.entry(1103, 7449),
    MapEntries.entry(7539, 41812788),
    MapEntries.entry(8489, 639),
    MapEntries.entry(42801, 115),
    MapEntries.entry(445, 115),
    MapEntries.entry(1109, 115),
    MapEntries.entry(43946, 115),
    MapEntries.entry(1029, 83),
    MapEntries.entry(1359, 83),
    MapEntries.entry(5077, 83),
    MapEntries.entry(5082, 83),
    MapEntries.entry(42210, 83),
    MapEntries.entry(642, 115),
    MapEntries.entry(7540, 115),
    MapEntries.entry(42933, 223),
    MapEntries.entry(5104, 223),
    MapEntries.entry(8747, 643),
    MapEntries.entry(43853, 643),
    MapEntries.entry(8721, 425),
    MapEntries.entry(11593, 425),
    MapEntries.entry(8868, 84),
    MapEntries.entry(10201, 84),
    MapEntries.entry(11430, 84),
    MapEntries.entry(1058, 84),
    MapEntries.entry(5026, 84),
    MapEntries.entry(42196, 84),
    MapEntries.entry(429, 116),
    MapEntries.entry(9057, 84),
    MapEntries.entry(574, 84),
    MapEntries.entry(430, 84),
    MapEntries.entry(1196, 84),
    MapEntries.entry(8366, 84),
    MapEntries.entry(359, 116),
    MapEntries.entry(358, 84),
    MapEntries.entry(7541, 116),
    MapEntries.entry(4256, 42886),
    MapEntries.entry(42792, 5505075),
    MapEntries.entry(680, 7602773),
    MapEntries.entry(42871, 7602278),
    MapEntries.entry(678, 7602291),
    MapEntries.entry(679, 7602819),
    MapEntries.entry(42793, 7602717),
    MapEntries.entry(1090, 7451),
    MapEntries.entry(43890, 7451),
    MapEntries.entry(1197, 7451),
    MapEntries.entry(5055, 427),
    MapEntries.entry(42911, 117),
    MapEntries.entry(7452, 117),
    MapEntries.entry(43854, 117),
    MapEntries.entry(43858, 117),
    MapEntries.entry(651, 117),
    MapEntries.entry(1405, 117),
    MapEntries.entry(8746, 85),
    MapEntries.entry(8899, 85),
    MapEntries.entry(1357, 85),
    MapEntries.entry(4608, 85),
    MapEntries.entry(5196, 85),
    MapEntries.entry(42228, 85),
    MapEntries.entry(7550, 7668533),
    MapEntries.entry(43932, 7668533),
    MapEntries.entry(580, 5571381),
    MapEntries.entry(5068, 5571381),
    MapEntries.entry(5208, 85),
    MapEntries.entry(5223, 85),
    MapEntries.entry(7531, 7667813),
    MapEntries.entry(43875, 7667823),
    MapEntries.entry(1402, 624),
    MapEntries.entry(4643, 624),
    MapEntries.entry(8487, 433),
    MapEntries.entry(5678, 433),
    MapEntries.entry(5684, 433),
    MapEntries.entry(7551, 42599221),
    MapEntries.entry(8744, 118),
    MapEntries.entry(8897, 118),
    MapEntries.entry(7456, 118),
    MapEntries.entry(1141, 118),
    MapEntries.entry(1496, 118),
    MapEntries.entry(43945, 118),
    MapEntries.entry(1639, 86),
    MapEntries.entry(1783, 86),
    MapEntries.entry(1140, 86),
    MapEntries.entry(11576, 86),
    MapEntries.entry(5081, 86),
    MapEntries.entry(5167, 86),
    MapEntries.entry(42719, 86),
    MapEntries.entry(42214, 86),
    MapEntries.entry(5179, 86),
    MapEntries.entry(7463, 652),
    MapEntries.entry(1640, 581),
    MapEntries.entry(1784, 581),
    MapEntries.entry(1051, 581),
    MapEntries.entry(11575, 581),
    MapEntries.entry(5169, 581),
    MapEntries.entry(42702, 581),
    MapEntries.entry(42213, 581),
    MapEntries.entry(1221, 581),
    MapEntries.entry(5181, 581),
    MapEntries.entry(623, 119),
    MapEntries.entry(7457, 119),
    MapEntries.entry(1121, 119),
    MapEntries.entry(1309, 119),
    MapEntries.entry(1377, 119),
    MapEntries.entry(43907, 119),
    MapEntries.entry(1308, 87),
    MapEntries.entry(5043, 87),
    MapEntries.entry(5076, 87),
    MapEntries.entry(42218, 87),
    MapEntries.entry(8361, 5702453),
    MapEntries.entry(42849, 119),
    MapEntries.entry(7437, 77),
    MapEntries.entry(1084, 77),
    MapEntries.entry(43911, 77),
    MapEntries.entry(1230, 77),
    MapEntries.entry(5742, 120),
    MapEntries.entry(215, 120),
    MapEntries.entry(10539, 120),
    MapEntries.entry(10540, 120),
    MapEntries.entry(10799, 120),
    MapEntries.entry(1093, 120),
    MapEntries.entry(5441, 120),
    MapEntries.entry(5501, 120),
    MapEntries.entry(11759, 879),
    MapEntries.entry(5741, 88),
    MapEntries.entry(9587, 88),
    MapEntries.entry(42931, 88),
    MapEntries.entry(11436, 88),
    MapEntries.entry(1061, 88),
    MapEntries.entry(11613, 88),
    MapEntries.entry(5815, 88),
    MapEntries.entry(42219, 88),
    MapEntries.entry(10800, 120),
    MapEntries.entry(1202, 88),
    MapEntries.entry(611, 121),
    MapEntries.entry(7564, 121),
    MapEntries.entry(655, 121),
    MapEntries.entry(7935, 121),
    MapEntries.entry(43866, 121),
    MapEntries.entry(1091, 121),
    MapEntries.entry(1199, 121),
    MapEntries.entry(4327, 121),
    MapEntries.entry(11432, 89),
    MapEntries.entry(1059, 89),
    MapEntries.entry(1198, 89),
    MapEntries.entry(5033, 89),
    MapEntries.entry(5053, 89),
    MapEntries.entry(42220, 89),
    MapEntries.entry(436, 121),
    MapEntries.entry(591, 121),
    MapEntries.entry(1201, 121),
    MapEntries.entry(165, 89),
    MapEntries.entry(590, 89),
    MapEntries.entry(1200, 89),
    MapEntries.entry(658, 541),
    MapEntries.entry(42859, 541),
    MapEntries.entry(11469, 541),
    MapEntries.entry(1249, 541),
    MapEntries.entry(4339, 541),
    MapEntries.entry(7458, 122),
    MapEntries.entry(43923, 122),
    MapEntries.entry(5059, 90),
    MapEntries.entry(42204, 90),
    MapEntries.entry(656, 122),
    MapEntries.entry(438, 122),
    MapEntries.entry(437, 90),
    MapEntries.entry(549, 122),
    MapEntries.entry(548, 90),
    MapEntries.entry(7542, 122),
    MapEntries.entry(447, 254),
    MapEntries.entry(1016, 254),
    MapEntries.entry(1015, 222),
    MapEntries.entry(7460, 424),
    MapEntries.entry(1001, 424),
    MapEntries.entry(42565, 424),
    MapEntries.entry(1100, 389),
    MapEntries.entry(43935, 389),
    MapEntries.entry(1099, 25493609),
    MapEntries.entry(43902, 578),
    MapEntries.entry(42701, 673),
    MapEntries.entry(8857, 664),
    MapEntries.entry(9737, 664),
    MapEntries.entry(10752, 664),
    MapEntries.entry(42600, 664),
    MapEntries.entry(11609, 664),
    MapEntries.entry(43859, 967),
    MapEntries.entry(43861, 967),
    MapEntries.entry(42935, 969),
    MapEntries.entry(43872, 1113),
    MapEntries.entry(7662, 11756),
    MapEntries.entry(42934, 42572),
    MapEntries.entry(42576, 69861484),
    MapEntries.entry(5390, 353042530),
    MapEntries.entry(5507, 357564514),
    MapEntries.entry(5505, 357564516),
    MapEntries.entry(5503, 357564496),
    MapEntries.entry(5521, 362086474),
    MapEntries.entry(5747, 362152010),
    MapEntries.entry(42929, 42197),
    MapEntries.entry(42910, 42212),
    MapEntries.entry(42907, 66618),
    MapEntries.entry(42906, 66578),
  });

  /**
   * Supplies NFKD decomposition and the link patterns and settings used by removeEntities; it is
   * not null-checked, so it must be non-null whenever flag 4 or flag 1 is set.
   */
  private final UnicodeNormalizer normalizer;
  /**
   * Passed unchanged to LinkExtractor.extractLinks; the constructor rejects null.
   */
  private final TldChecker options;
  /**
   * Holds the constructor argument unchanged while text is rewritten step by step.
   */
  private final String original;
  /**
   * Working copy that every pipeline step replaces with its output; getText returns its current
   * value.
   */
  private String text;
  /**
   * Incremented once per character that foldConfusables replaces, so repeated look-alikes each
   * count.
   */
  private int confusableCount;
  /**
   * Number of space-separated words that maskDigitWords replaced with '#' runs.
   */
  private int maskedWordCount;
  /**
   * Number of non-spacing-mark chars that removeMarks dropped.
   */
  private int markCount;
  /**
   * Counted in the always-running countAsciiLetters step, which runs after trimming but before
   * decomposition, mark removal and folding, so letters produced later by folding are not
   * included.
   */
  private int asciiLetterCount;
  /**
   * Aliases reported by the link extractor; getEntities returns this live set.
   */
  private final HashSet<String> entities;
  /**
   * Every token TokenFinder found, collected before any masking; getTokens returns this live set.
   */
  private final Set<String> tokens;
  /**
   * Tokens with punctuation runs turned into single spaces; maskTerms replaces each of them in
   * text.
   */
  private final HashSet<String> terms;
  /**
   * Start and end offsets (end exclusive) of every token occurrence in text at the time
   * collectTokens ran.
   */
  private final HashSet<SortablePair> spans;
  /**
   * Stores the replacement values, not the source code points: keys 1040 and 5034 both map to 65,
   * so text holding both adds 2 to confusableCount but only 1 entry here.
   */
  private final HashSet<Integer> confusableCodePoints;
  private final ErrorReporter errorHandler;
  private final Logger logger;
  private final String tag;

  /**
   * When true, normalize logs the final text under this class's tag.
   */
  private static boolean debug;

  /**
   * Only options and s are null-checked; logger must also be non-null because tagFor is called on
   * it here, while normalizer and errorHandler are first used later in the pipeline.
   */
  public TextNormalizer(
    UnicodeNormalizer normalizer,
    TldChecker options,
    String s,
    ErrorReporter errorHandler,
    Logger logger
  ) {
    Objects.requireNonNull(options);
    Objects.requireNonNull(s);
    this.normalizer = normalizer;
    this.options = options;
    this.logger = logger;
    // The tag is computed once and reused for each debug log line in normalize.
    this.tag = logger.tagFor(TextNormalizer.class);
    original = s;
    // text starts equal to the input; each pipeline step replaces it with a new string.
    text = s;
    confusableCount = 0;
    maskedWordCount = 0;
    markCount = 0;
    asciiLetterCount = 0;
    entities = new HashSet<>();
    tokens = new HashSet<>();
    terms = new HashSet<>();
    spans = new HashSet<>();
    confusableCodePoints = new HashSet<>();
    this.errorHandler = errorHandler;
  }

  /**
   * Flag 128. Replaces any space-separated word in which at least a quarter of the chars are
   * digits with the same number of '#' chars, so word lengths and spacing stay the same.
   */
  private TextNormalizer maskDigitWords(int flags) {
    if (isFlagClear(flags, 128)) {
      return this;
    }
    StringBuilder word = new StringBuilder();
    // String.split drops trailing empty strings, so trailing spaces are not rebuilt; empty strings
    // between consecutive spaces are kept.
    String[] list = text.split(" ");
    for (String s : list) {
      int digits = countDigits(s);
      float numDigits = digits;
      float length = s.length();
      // Example: "ab12" gives 2/4 = 0.5 and becomes "####"; "abcdefgh1" gives 1/9 and is kept. An
      // empty word gives 0/0 = NaN, which fails the comparison, so it stays empty.
      if (numDigits / length >= 0.25) {
        maskedWordCount++;
        s = hashMask((int) length);
      }
      word.append(s).append(" ");
    }
    // Removes the single space appended after the last word; an empty buffer is left as it is.
    if (word.length() > 0) {
      word.deleteCharAt(word.length() - 1);
    }
    text = word.toString();
    return this;
  }

  /**
   * Flag 256. Runs last, after all masking, so the '#', '&' and '0000' masks pass through
   * unchanged.
   */
  private TextNormalizer lowerCase(int flags) {
    if (isFlagClear(flags, 256)) {
      return this;
    }
    text = text.toLowerCase();
    return this;
  }

  /**
   * Flag 32. Rebuilds text char by char, replacing each position whose code point is a key in the
   * confusables table with one or two chars unpacked from the mapped value.
   */
  private TextNormalizer foldConfusables(int flags) {
    if (isFlagClear(flags, 32)) {
      return this;
    }
    StringBuilder buf = new StringBuilder();
    // The loop steps one char at a time but looks up the code point starting there; when no
    // replacement is found only that single char is copied.
    for (int i = 0; i < text.length(); i++) {
      int codePoint = text.codePointAt(i);
      try {
        // Any exception from the lookup or unpacking is reported and the original char is copied
        // unchanged, so one failure does not abort the whole fold.
        Integer replacement = confusables.get(codePoint);
        if (replacement != null) {
          // A value packs up to two UTF-16 chars: the high 16 bits are the first char and the low
          // 16 bits the second. Example: 196612 is 3 * 65536 + 4, so left is 3 and right is 4.
          int left = (replacement >> 16) & 0xffff;
          int right = replacement & 0xffff;
          // A zero high half means the replacement is a single char, so only right is written.
          if (left != 0) {
            buf.append((char) left);
          }
          buf.append((char) right);
          confusableCount++;
          // Records the packed value for getDistinctConfusableCount; duplicate values collapse in
          // the set.
          confusableCodePoints.add(replacement);
          continue;
        }
      } catch (Exception error) {
        errorHandler.report(error);
      }
      // Reached when there is no replacement or the lookup threw.
      buf.append(text.charAt(i));
    }
    final String deConfused = buf.toString();
    text = deConfused;
    return this;
  }

  /**
   * Flag 4. Applies NFKD through the injected normalizer, so compatibility forms are expanded and
   * base letters are split from their combining marks before removeMarks runs.
   */
  private TextNormalizer decompose(int flags) {
    if (isFlagClear(flags, 4)) {
      return this;
    }
    text = normalizer.normalize(UnicodeNormalizer.Form.NFKD, text);
    return this;
  }

  /**
   * Counts chars for which Character.isDigit holds, which includes non-ASCII decimal digits; an
   * empty string gives 0.
   */
  private int countDigits(String input) {
    int digits = 0;
    char[] chars = input.toCharArray();
    for (char c : chars) {
      if (Character.isDigit(c)) {
        digits++;
      }
    }
    return digits;
  }

  /**
   * Has no flag and always runs; it adds to asciiLetterCount rather than resetting it.
   */
  private TextNormalizer countAsciiLetters() {
    for (int i = 0; i < text.length(); i++) {
      int codepoint = text.codePointAt(i);
      if (isAsciiLetter(codepoint)) {
        asciiLetterCount++;
      }
    }
    return this;
  }

  /**
   * Builds a run of '#' of the requested length; zero or a negative count gives an empty string.
   */
  private String hashMask(int numCharacters) {
    StringBuilder mask = new StringBuilder();
    for (int i = 0; i < numCharacters; i++) {
      mask.append("#");
    }
    return mask.toString();
  }

  /**
   * Finds non-overlapping occurrences from left to right, resuming each search at the previous
   * match's end. Example: term "aa" in "aaaa" gives (0,2) and (2,4), not (1,3).
   */
  private ArrayList<SortablePair> findOccurrences(String term) {
    ArrayList<SortablePair> occurrences = new ArrayList<>();
    int pos = 0;
    // indexOf returns -1 once no further match exists, which ends the loop.
    while (pos != -1) {
      pos = text.indexOf(term, pos);
      if (pos != -1) {
        int end = pos + term.length();
        occurrences.add(new SortablePair(pos, end));
        // Resuming at end rather than pos + 1 is what keeps the occurrences non-overlapping.
        pos = end;
      }
    }
    return occurrences;
  }

  /**
   * Ignores its flags argument and always runs. It adds every token TokenFinder returns for the
   * current text to tokens, then records the spans and stripped forms of all tokens in the set,
   * including any collected by earlier calls.
   */
  private TextNormalizer collectTokens(int flags) {
    tokens.addAll(TokenFinder.findTokens(text));
    // Span offsets refer to text as it is now; maskSpans depends on text staying unchanged until
    // it runs.
    for (String token : tokens) {
      spans.addAll(findOccurrences(token));
      // The stripped form, not the raw token, is what maskTerms later searches for.
      terms.add(stripPunctuation(token));
    }
    return this;
  }

  private boolean isMark(char chr) {
    int mask = Character.NON_SPACING_MARK;
    // Only chars whose type is exactly NON_SPACING_MARK count as marks.
    return Character.getType(chr) == mask;
  }

  /**
   * Checks ranges 97-122 ('a'-'z') and 65-90 ('A'-'Z') only; accented or other non-ASCII letters
   * are not counted.
   */
  private boolean isAsciiLetter(int codepoint) {
    return (codepoint >= 97 && codepoint <= 122) || (codepoint >= 65 && codepoint <= 90);
  }

  /**
   * True when none of the bits in mask are set; every flag-gated step returns early in that case.
   */
  private boolean isFlagClear(int bitfield, int mask) {
    return (bitfield & mask) == 0;
  }

  /**
   * Flag 8. Drops every char whose type is NON_SPACING_MARK and counts each one dropped; it checks
   * single chars, so marks outside the BMP are not matched.
   */
  private TextNormalizer removeMarks(int flags) {
    if (isFlagClear(flags, 8)) {
      return this;
    }
    StringBuilder builder = new StringBuilder();
    char[] chars = text.toCharArray();
    // Works on chars rather than code points.
    for (char chr : chars) {
      if (isMark(chr)) {
        markCount++;
      } else {
        builder.append(chr);
      }
    }
    final String denoted = builder.toString();
    text = denoted;
    return this;
  }

  /**
   * Flag 512. Walks the token spans in sorted order; the text between spans has its numbers
   * replaced with "0000", while the text inside each kept span is copied unchanged, so numbers
   * inside tokens survive.
   */
  private TextNormalizer maskSpans(int flags) {
    if (isFlagClear(flags, 512)) {
      return this;
    }
    StringBuilder buf = new StringBuilder();
    // The span set has no order, so it is copied and sorted first using SortablePair's own
    // ordering.
    ArrayList<SortablePair> spansSorted = new ArrayList<>(spans);
    Collections.sort(spansSorted);
    int numMasked = 0;
    for (SortablePair span : spansSorted) {
      // numMasked marks where copying has reached. A span starting before it overlaps a span
      // already copied and is skipped. Example: with spans (0,5) and (3,7) in that order, the
      // second is dropped.
      if (numMasked <= span.getRank() && span.getRank() <= span.getValue()) {
        // Example: in "a 1.5 b 2.5" with one span (8,11), prefix is "a 1.5 b " and becomes "a 0000
        // b ", suffix "2.5" is kept, and the result is "a 0000 b 2.5".
        String prefix = text.substring(numMasked, span.getRank());
        String suffix = text.substring(span.getRank(), span.getValue());
        // Masking each gap separately means a number is only matched if it lies wholly inside one
        // gap.
        prefix = maskNumbers(prefix, "0000");
        buf.append(prefix);
        buf.append(suffix);
        numMasked = span.getValue();
      }
    }
    // Whatever follows the last kept span is masked too; with no spans at all, the whole text goes
    // through maskNumbers.
    final String substr = text.substring(numMasked, text.length());
    buf.append(maskNumbers(substr, "0000"));
    String filtered = buf.toString();
    text = filtered;
    return this;
  }

  /**
   * Flag 2. Removes leading spaces, turns each punctuation run into one space, then trims and
   * collapses repeated spaces; empty text is returned untouched.
   */
  private TextNormalizer trim2(int flags) {
    if (isFlagClear(flags, 2)) {
      return this;
    }
    // Returns early on empty text, so neither trimming step runs on it.
    if (text.length() == 0) {
      return this;
    }
    // Trimming leading spaces is repeated by the trim inside stripPunctuation, which also removes
    // other leading whitespace.
    text = trimLeadingSpaces();
    text = stripPunctuation(text);
    return this;
  }

  /**
   * Example: "Hi!! (there)" becomes "Hi   there " after the first replacement, "Hi   there" after
   * trim and "Hi there" after collapsing spaces. The class includes '#' and '&', so any such chars
   * already in text are turned into spaces here.
   */
  private String stripPunctuation(String input) {
    return input
            .replaceAll("[.,:;'`~*¡!¿?<>(){}_=^#$€&%@\\\\|/\"\\[\\]\\-+]+", " ")
            .trim()
            .replaceAll(" +", " ");
  }

  /**
   * Skips only the plain space char ' '; tabs and other whitespace stop the scan. Text made only
   * of spaces gives "".
   */
  private String trimLeadingSpaces() {
    char[] chars = text.toCharArray();
    int index = 0;
    while (index < chars.length && chars[index] == ' ') {
      index++;
    }
    // The bound check covers text of all spaces, where index reaches chars.length.
    return index < chars.length ? text.substring(index) : "";
  }

  /**
   * Flag 16. Drops every valid high/low surrogate pair, such as a character outside the BMP, while
   * lone surrogates and all other chars are kept.
   */
  private TextNormalizer removeSurrogatePairs(int flags) {
    if (isFlagClear(flags, 16)) {
      return this;
    }
    // Text shorter than two chars cannot hold a pair and is returned unchanged.
    if (text.length() < 2) {
      return this;
    }
    char[] chars = text.toCharArray();
    StringBuilder sb = new StringBuilder();
    int i;
    // Stops one short of the end so chars[i + 1] is always in range.
    for (i = 0; i < chars.length - 1; i++) {
      char left = chars[i];
      char right = chars[i + 1];
      // A pair skips both halves: i++ here plus the loop's increment moves past the low surrogate.
      if (Character.isSurrogatePair(left, right)) {
        i++;
        continue;
      }
      sb.append(chars[i]);
    }
    // Copies the last char only when the loop stopped on it. Example: [a, high, low, b] ends with
    // i = 3, so b is added; [a, high, low] ends with i = 3, past the last index, so nothing is
    // added.
    if (i == chars.length - 1) {
      sb.append(chars[i]);
    }
    final String denoised = sb.toString();
    text = denoised;
    return this;
  }

  /**
   * Flag 1. Extracts links with the normalizer's link patterns and settings plus the options
   * checker, keeps their aliases in entities, and deletes each matched original string from text.
   */
  private TextNormalizer removeEntities(int flags) {
    if (isFlagClear(flags, 1)) {
      return this;
    }
    // Runs on text before any other step, so links are removed before tokens are collected.
    final AliasSet links =
            LinkExtractor.extractLinks(normalizer.getLinkPatterns(), normalizer.getLinkSettings(), options, text);
    // With no aliases the step ends here, so neither entities nor text changes even if originals
    // were returned.
    if (!(links.getAliases().size() > 0)) {
      return this;
    }
    entities.addAll(links.getAliases());
    // String.replace removes every occurrence of each original, not only the position it was found
    // at.
    for (String entity : links.getOriginals()) {
      text = text.replace(entity, "");
    }
    return this;
  }

  /**
   * Replaces every separated number containing a '.' or ',' with result; plain integers such as
   * "12" are never matched because each alternative needs a separator.
   */
  private static String maskNumbers(String input, String result) {
    // Examples: "3.14" and "1,234.5" each become "0000", and "-2.5" is masked together with its
    // sign. "v1.2" is unchanged because the lookbehind rejects a digit that follows a word char,
    // and rejects "." and "2" that follow a digit or dot.
    final String numerical =
            "(?<![\\d\\w.,])"
                    // Any numerical string
                    + "([-+]?(?:"
                    // With the following format:
                    // [.,] as a thousands delimiter, followed by non-thousand decimal delimiter OR
                    + "(?:\\d{1,3}(?:[\\."
                    + ","
                    + "]\\d{3})*[\\."
                    + ","
                    + "]\\d+)"
                    // A decimal part without leading digits
                    + "|(?:[\\."
                    + ","
                    + "]\\d+)"
                    // or
                    + "|(?:\\d+[\\."
                    + ","
                    + "]\\d*)"
                    // Optionally followed by scientific notation
                    + ")(?:[eE][-+]?\\d+)?)"
                    // And ensure that it's not followed by a numeric or decimal
                    + "(?![\\d.][^\\s,])";
    // The pattern is compiled again on each call because replaceAll takes it as a string.
    return input.replaceAll(numerical, result);
  }

  /**
   * Flag 64. Replaces every occurrence of each stripped token term with "&&&&&&", whatever the
   * term's length.
   */
  private TextNormalizer maskTerms(int flags) {
    if (isFlagClear(flags, 64)) {
      return this;
    }
    // terms is a HashSet, so the replacement order is unspecified; when one term contains another,
    // which one is replaced first decides the result.
    for (String string : terms) {
      text = text.replace(string, "&&&&&&");
    }
    return this;
  }

  /**
   * Returns the current working text; before normalize runs it equals the input.
   */
  public String getText() {
    return text;
  }

  public int getAsciiLetterCount() {
    return asciiLetterCount;
  }

  public int getConfusableCount() {
    return confusableCount;
  }

  /**
   * Counts distinct replacement values, not distinct source characters.
   */
  public int getDistinctConfusableCount() {
    return confusableCodePoints.size();
  }

  public int getMaskedWordCount() {
    return maskedWordCount;
  }

  /**
   * Returns the internal set itself, so callers see later additions and can change it.
   */
  public Set<String> getTokens() {
    return tokens;
  }

  public Set<String> getEntities() {
    return entities;
  }

  /**
   * Each flag bit enables one step: 1 links, 2 trim, 4 NFKD, 8 marks, 16 surrogate pairs, 32
   * confusables, 64 terms, 128 digit words, 256 lowercase, 512 span masking. Example: 13 = 1 + 4 +
   * 8 runs link removal, decomposition and mark removal, plus the always-on token collection and
   * letter count.
   */
  public TextNormalizer normalize(int config) {
    try {
      // Remove extracted links and collect their aliases
      removeEntities(config)
              // Locate token positions for masking
              .collectTokens(config)
              .maskSpans(config)
              .trim2(config)
              .countAsciiLetters()
              // Decompose (NFKD)
              .decompose(config)
              // Remove the marks
              .removeMarks(config)
              // Remove emoji and other high planes
              .removeSurrogatePairs(config)
              .foldConfusables(config)
              .maskTerms(config)
              .maskDigitWords(config)
              .lowerCase(config);
      // Logging happens only after the whole chain has completed without throwing.
      if (TextNormalizer.debug) {
        logger.debug(tag, getText());
      }
    } catch (Exception error) {
      // An exception stops the chain at the failing step; text keeps whatever the earlier steps
      // wrote, and the error goes to the reporter instead of the caller.
      errorHandler.report(error);
    }
    // Returns this in both the success and the failure case, so callers cannot tell from the
    // return value whether a step failed.
    return this;
  }
}

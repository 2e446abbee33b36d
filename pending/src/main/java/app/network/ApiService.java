package app.network;

import Ld.d_2;

import Mc.C_2;
import Mc.E_2;

import Od.o_2;
import Od.y_2;

/**
 * The upload path is given per call, and the body is the file contents.
 */
public interface ApiService {
	@o_2
	d_2<E_2> uploadFile(@y_2 String destinationUrl, @Od.a_2 C_2 file);
}

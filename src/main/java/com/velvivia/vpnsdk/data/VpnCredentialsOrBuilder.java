/*
 * Adds no methods of its own, so implementers carry only MessageLiteOrBuilder's contract.
 */
package com.velvivia.vpnsdk.data;

import com.google.protobuf.MessageLiteOrBuilder;

public interface VpnCredentialsOrBuilder extends MessageLiteOrBuilder {
}

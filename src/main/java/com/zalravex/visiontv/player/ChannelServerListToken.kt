/*
 * Gson type token for deserializing a list of ChannelServer.
 */
package com.zalravex.visiontv.player

import com.zalravex.visiontv.model.ChannelServer
import com.google.gson.reflect.TypeToken

class ChannelServerListToken : TypeToken<List<ChannelServer>>()

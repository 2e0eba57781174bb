/*
 * A page of session forms read from the JSON key "content", which starts as an empty list.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class SessionPageForm extends PageForm {
    @Key("content") private List<SessionForm> content = new ArrayList<>();
}

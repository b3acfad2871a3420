/*
 * Carries a session id and its list of Response objects; the list setter is private.
 */
package data;

import java.util.List;

public class ResponseReader
{
  public Long sessionid;
  public List<Response> responses;

  private void setResponses(List<Response> responses) {
    this.responses = responses;
  }

  public List<Response> getResponses() {
    return this.responses;
  }
}

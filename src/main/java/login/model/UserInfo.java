/*
 * Holds one logged-in account. The constructor takes id, nick, login type and token, and
 * TokenRequestTask fills in accessToken later after a successful token request.
 */
package login.model;

public class UserInfo {
    public String userId;
    public String nick;
    public String token;
    public String loginType;
    public String accessToken;

    /**
     * Parameter order is id, nick, type, token, which differs from the field order.
     */
    public UserInfo(String userId, String nick, String type, String token) {
        this.userId = userId;
        this.nick = nick;
        this.loginType = type;
        this.token = token;
    }

    @Override
    public String toString() {
        return "HykbUser{" +
                "userId='" + userId + '\'' +
                ", nick='" + nick + '\'' +
                ", type='" + loginType + '\'' +
                ", token='" + token + '\'' +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }
}

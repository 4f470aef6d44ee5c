/*
 * Part of the stand-in game server (see StandInServer): the support-ticket API that
 * ata.helpfish.remote.HelpfishApi calls, under http://localhost:18080/helpfish/. Requests carry
 * "Authorization: Token <game access token>"; times are epoch seconds; errors are non-2xx replies
 * with a JSON body {"detail": text}. Agents answer through State.addAgentReply.
 */
package standin.server;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TicketApi {
	private final State state;

	TicketApi(State state) {
		this.state = state;
	}

	private static ApiException error(int status, String detail) {
		return new ApiException(status, Json.obj("detail", detail));
	}

	Response handle(Request r) throws ApiException {
		String[] parts = r.path.substring("helpfish/".length()).split("/");
		synchronized (state) {
			Account a = user(r);
			if (parts.length == 2 && parts[0].equals("users") && r.method.equals("PUT")) {
				if (!parts[1].equals(String.valueOf(a.id))) {
					throw error(403, "You cannot change another user.");
				}
				try {
					state.ticketUserDetails.put(a.id, JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)));
				} catch (RuntimeException e) {
					throw error(400, "Invalid user details.");
				}
				return Response.ok(Json.obj());
			}
			if (parts.length == 1 && parts[0].equals("tickets")) {
				if (r.method.equals("GET")) {
					return Response.ok(tickets(a, number(r, "since")));
				}
				return Response.ok(create(a, text(r, "message")));
			}
			if (parts.length == 3 && parts[0].equals("tickets") && r.method.equals("POST")) {
				State.Ticket ticket = ticket(a, parts[1]);
				if (parts[2].equals("messages")) {
					if (ticket.status >= 4) {
						throw error(400, "This ticket is closed.");
					}
					ticket.status = 2;
					return Response.ok(message(state, ticket, 1, text(r, "content")));
				}
				if (parts[2].equals("read")) {
					ticket.lastRead = Math.max(ticket.lastRead, number(r, "timestamp"));
					return Response.ok(Json.obj());
				}
			}
			throw error(404, "Not found.");
		}
	}

	private Account user(Request r) throws ApiException {
		String auth = r.authorization;
		Account a = auth != null && auth.startsWith("Token ") ? state.accountByAccessToken(auth.substring(6)) : null;
		if (a == null) {
			throw error(401, "Invalid token.");
		}
		return a;
	}

	private static String text(Request r, String key) throws ApiException {
		String text = r.str(key, "").trim();
		if (text.isEmpty()) {
			throw error(400, "The message cannot be empty.");
		}
		return text;
	}

	private static long number(Request r, String key) throws ApiException {
		try {
			return Long.parseLong(r.str(key, "0"));
		} catch (NumberFormatException e) {
			throw error(400, "Invalid " + key + ".");
		}
	}

	private State.Ticket ticket(Account a, String id) throws ApiException {
		State.Ticket ticket;
		try {
			ticket = state.tickets.get(Long.parseLong(id));
		} catch (NumberFormatException e) {
			ticket = null;
		}
		if (ticket == null || ticket.userId != a.id) {
			throw error(404, "Not found.");
		}
		return ticket;
	}

	/**
	 * Adds a message (type 1 user, 2 agent, 3 system) and returns its RemoteMessage keys.
	 */
	static Map<String, Object> message(State state, State.Ticket ticket, int type, String content) {
		Map<String, Object> message = Json.obj("id", (long) state.nextId(), "ticket_id", ticket.id, "type", type,
				"content", content, "timestamp", (long) State.now());
		ticket.messages.add(message);
		ticket.updated = State.now();
		return message;
	}

	private Map<String, Object> remoteTicket(State.Ticket ticket) {
		return Json.obj("id", ticket.id, "status", ticket.status, "messages", new ArrayList<>(ticket.messages),
				"last_read", ticket.lastRead);
	}

	private Object create(Account a, String text) {
		State.Ticket ticket = new State.Ticket(state.nextId(), a.id);
		state.tickets.put(ticket.id, ticket);
		message(state, ticket, 1, text);
		return remoteTicket(ticket);
	}

	private Object tickets(Account a, long since) {
		List<Object> results = new ArrayList<>();
		for (State.Ticket ticket : state.tickets.values()) {
			if (ticket.userId == a.id && ticket.updated >= since) {
				results.add(remoteTicket(ticket));
			}
		}
		return Json.obj("timestamp", (long) State.now(), "results", results);
	}
}

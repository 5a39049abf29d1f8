/*
 * Models a Cypher-style query as lists of clause holders plus one RETURN part, and turns it back
 * into query text. Callers fill the lists through the getters, which hand out the live lists, and
 * then call toString to render them in a fixed clause order. cloneQuery copies every clause object
 * so that union can change the RETURN text of the copies only. analyzeReadQuery goes the other way
 * for simple lowercase read queries, splitting one into a single MATCH/WHERE entry and a RETURN.
 */
package fr.belmerix.gind.gov.core.util.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryStructure {

	/**
	 * Each list keeps its entries in the order they are rendered within their own clause kind. The
	 * setters keep the given list itself, so later changes to it show up in toString, and a null
	 * list makes toString throw.
	 */
	private List<MatchWhere> matchWheres = new ArrayList<MatchWhere>();

	private List<OptionalMatchWhere> optionalMatchWheres = new ArrayList<OptionalMatchWhere>();

	private List<With> withs = new ArrayList<With>();

	private List<Create> create = new ArrayList<Create>();

	private List<Merge> merge = new ArrayList<Merge>();
	
	private List<Set> set = new ArrayList<Set>();

	private List<Delete> delete = new ArrayList<Delete>();
	
	private List<Remove> remove = new ArrayList<Remove>();
	
	private List<ForEach> forEach = new ArrayList<ForEach>();

	/**
	 * Starts as an empty Return rather than null, so toString and cloneQuery can read its parts
	 * for a structure with no RETURN; a null set here makes both throw.
	 */
	private Return _return = new Return();

	public QueryStructure() {

	}
	
	

	public List<MatchWhere> getMatchWheres() {
		return matchWheres;
	}



	public void setMatchWheres(List<MatchWhere> matchWheres) {
		this.matchWheres = matchWheres;
	}



	public List<OptionalMatchWhere> getOptionalMatchWheres() {
		return optionalMatchWheres;
	}



	public void setOptionalMatchWheres(List<OptionalMatchWhere> optionalMatchWheres) {
		this.optionalMatchWheres = optionalMatchWheres;
	}



	public List<With> getWiths() {
		return withs;
	}



	public void setWiths(List<With> withs) {
		this.withs = withs;
	}



	public List<Create> getCreate() {
		return create;
	}



	public void setCreate(List<Create> create) {
		this.create = create;
	}



	public List<Merge> getMerge() {
		return merge;
	}



	public void setMerge(List<Merge> merge) {
		this.merge = merge;
	}



	public List<Set> getSet() {
		return set;
	}



	public void setSet(List<Set> set) {
		this.set = set;
	}



	public List<Delete> getDelete() {
		return delete;
	}



	public void setDelete(List<Delete> delete) {
		this.delete = delete;
	}



	public List<Remove> getRemove() {
		return remove;
	}



	public void setRemove(List<Remove> remove) {
		this.remove = remove;
	}



	public List<ForEach> getForEach() {
		return forEach;
	}



	public void setForEach(List<ForEach> forEach) {
		this.forEach = forEach;
	}



	public Return get_return() {
		return _return;
	}



	public void set_return(Return _return) {
		this._return = _return;
	}



	/**
	 * Renders clause kinds in a fixed order, whatever order they were added in: MATCH/WHERE pairs,
	 * OPTIONAL MATCH/WHERE, WITH with its ORDER BY/SKIP/LIMIT, CREATE, MERGE, SET, DELETE, REMOVE,
	 * FOREACH, then RETURN, ORDER BY, SKIP, LIMIT. Null parts are skipped and each emitted part
	 * ends with a space, so an empty structure gives "" and any other ends in a space. For
	 * example, match "(n)", where "n.a = 1" and return "n" give "MATCH (n) WHERE n.a = 1 RETURN n
	 * ".
	 */
	@Override
	public String toString() {

		// A single local buffer lets the forEach lambdas below append to it, since they cannot
		// reassign a local.
		StringBuffer query = new StringBuffer();

		if (!matchWheres.isEmpty()) {
			matchWheres.forEach(matchWhere -> {
				if (matchWhere.getMatch() != null) {
					query.append("MATCH " + matchWhere.getMatch() + " ");
				}

				if (matchWhere.getWhere() != null) {
					query.append("WHERE " + matchWhere.getWhere() + " ");
				}
			});
		}

		if (!optionalMatchWheres.isEmpty()) {
			optionalMatchWheres.forEach(optionalMatchWhere -> {
				if (optionalMatchWhere.getOptionalMatch() != null) {
					query.append("OPTIONAL MATCH " + optionalMatchWhere.getOptionalMatch() + " ");
				}
				if (optionalMatchWhere.getWhere() != null) {
					query.append("WHERE " + optionalMatchWhere.getWhere() + " ");
				}
			});
		}

		if (!withs.isEmpty()) {
			withs.forEach(with -> {
				if (with.getWith() != null) {
					query.append("WITH " + with.getWith() + " ");
				}
				// A WITH entry's ORDER BY, SKIP and LIMIT are written even when its WITH text is
				// null, directly after the previous clause.
				if (with.getOrder_by() != null) {
					query.append("ORDER BY " + with.getOrder_by() + " ");
				}
				if (with.getSkip() != null) {
					query.append("SKIP " + with.getSkip() + " ");
				}
				if (with.getLimit() != null) {
					query.append("LIMIT " + with.getLimit() + " ");
				}
			});
		}

		for (Create c : create) {
			if (c.getCreate() != null) {
				query.append("CREATE " + c.getCreate() + " ");
			}
		}

		for (Merge m : merge) {
			if (m.getMerge() != null) {
				query.append("MERGE " + m.getMerge() + " ");
			}
		}
		
		for (Set s : set) {
			if (s.getSet() != null) {
				query.append("SET " + s.getSet() + " ");
			}
		}

		for (Delete d : delete) {
			if (d.getDelete() != null) {
				query.append("DELETE " + d.getDelete() + " ");
			}
		}
		
		for (Remove r : remove) {
			if (r.getRemove() != null)
				query.append("REMOVE " + r.getRemove() + " ");
		}
		
		for (ForEach fe : forEach) {
			if (fe.getForEach() != null)
				query.append("FOREACH " + fe.getForEach() + " ");
		}

		if (_return.get_return() != null) {
			query.append("RETURN " + _return.get_return() + " ");
		}

		// These three are written even when the RETURN text is null, so they then follow the last
		// other clause directly.
		if (_return.getOrder_by() != null) {
			query.append("ORDER BY " + _return.getOrder_by() + " ");
		}

		if (_return.getSkip() != null) {
			query.append("SKIP " + _return.getSkip() + " ");
		}

		if (_return.getLimit() != null) {
			query.append("LIMIT " + _return.getLimit() + " ");
		}

		return query.toString();
	}

	/**
	 * Builds new clause objects for every entry, so edits to the copy's clauses, such as union's
	 * RETURN change, leave this structure untouched. The String values are shared, which is
	 * harmless because Java strings are immutable.
	 */
	public QueryStructure cloneQuery() {
		QueryStructure nq = new QueryStructure();
		for (MatchWhere mw : matchWheres) {
			MatchWhere nmw = new MatchWhere();
			nmw.setMatch(mw.getMatch());
			nmw.setWhere(mw.getWhere());
			nq.getMatchWheres().add(nmw);
		}
		for (OptionalMatchWhere mw : optionalMatchWheres) {
			OptionalMatchWhere nmw = new OptionalMatchWhere();
			nmw.setOptionalMatch(mw.getOptionalMatch());
			nmw.setWhere(mw.getWhere());
			nq.getOptionalMatchWheres().add(nmw);
		}
		for (With w : withs) {
			With nw = new With();
			nw.setWith(w.getWith());
			nw.setOrder_by(w.getOrder_by());
			nw.setSkip(w.getSkip());
			nw.setLimit(w.getLimit());
			nq.getWiths().add(nw);
		}
		for (Create c : create) {
			Create nc = new Create();
			nc.setCreate(c.getCreate());
			nq.getCreate().add(nc);
		}
		for (Merge m : merge) {
			Merge nm = new Merge();
			nm.setMerge(m.getMerge());
			nq.getMerge().add(nm);
		}
		for (Set s : set) {
			Set ns = new Set();
			ns.setSet(s.getSet());
			nq.getSet().add(ns);
		}
		for (Delete d : delete) {
			Delete nd = new Delete();
			nd.setDelete(d.getDelete());
			nq.getDelete().add(nd);
		}
		for (Remove r : remove) {
			Remove nr = new Remove();
			nr.setRemove(r.getRemove());
			nq.getRemove().add(nr);
		}
		for (ForEach f : forEach) {
			ForEach nf = new ForEach();
			nf.setForEach(f.getForEach());
			nq.getForEach().add(nf);
		}
		nq.set_return(new Return());
		nq.get_return().set_return(get_return().get_return());
		nq.get_return().setOrder_by(get_return().getOrder_by());
		nq.get_return().setSkip(get_return().getSkip());
		nq.get_return().setLimit(get_return().getLimit());
		return nq;
	}

	/**
	 * Returns null for an empty list and the plain rendering for a single query, with no alias
	 * added. For two or more, each query is cloned, " as item" is appended to its RETURN text, and
	 * the renderings are joined by " union ". For example, returns "n" and "m" give "MATCH ...
	 * RETURN n as item  union MATCH ... RETURN m as item "; the double space comes from toString's
	 * trailing space.
	 */
	public static String union(List<QueryStructure> queries) {
		String res = null;
		if (queries.size() == 1) {
			res = queries.get(0).toString();
		} else if (queries.size() > 1) {
			res = "";
			for (QueryStructure query : queries) {
				QueryStructure q = query.cloneQuery();
				q.get_return().set_return(q.get_return().get_return() + " as item");
				res += q.toString() + " union ";
			}
			// Strips only the separator added after the last query; that query's trailing space
			// from toString stays.
			res = res.substring(0, res.length() - " union ".length());
		}
		return res;
	}
	
	/**
	 * Tries the match-where-return form first, because the plain match-return pattern would also
	 * accept a query that has a where part and put that part into the MATCH text. Returns null
	 * when neither form fits the whole string.
	 */
	public static QueryStructure analyzeReadQuery(String query) {
		QueryStructure res = null;
		res = analyzeMatchWhereQuery(query, res);
		if (res == null) {
			res = analyzeOnlyMatchQuery(query, res);
		}
		return res;
	}

	private static QueryStructure analyzeOnlyMatchQuery(String query, QueryStructure res) {
		// matches() needs the whole input to fit, and the pattern is case-sensitive with single
		// spaces. So "MATCH (n) RETURN n", or a query spanning lines (dot excludes line breaks),
		// gives no match. The greedy groups split at the last " return ".
		Pattern p = Pattern.compile("match (.*) return (.*)");
		Matcher m = p.matcher(query);
		boolean match = m.matches();
		if (match) {
			String match_q = m.group(1);
			String return_q = m.group(2);
			res = new QueryStructure();
			MatchWhere mw = new MatchWhere();
			mw.setMatch(match_q);
			Return r = new Return();
			r.set_return(return_q);
			res.getMatchWheres().add(mw);
			res.set_return(r);
		}
		return res;
	}

	/**
	 * The res argument is returned unchanged when the pattern fails, and analyzeReadQuery passes
	 * null, so null then means no match.
	 */
	private static QueryStructure analyzeMatchWhereQuery(String query, QueryStructure res) {
		// The greedy groups split at the last " where " that still has a " return " after it, then
		// at the last " return ". For example, "match (n) where n.x = 1 return n" gives match
		// "(n)", where "n.x = 1" and return "n".
		Pattern p = Pattern.compile("match (.*) where (.*) return (.*)");
		Matcher m = p.matcher(query);
		boolean match = m.matches();
		if (match) {
			String match_q = m.group(1);
			String where_q = m.group(2);
			String return_q = m.group(3);
			res = new QueryStructure();
			MatchWhere mw = new MatchWhere();
			mw.setMatch(match_q);
			mw.setWhere(where_q);
			Return r = new Return();
			r.set_return(return_q);
			res.getMatchWheres().add(mw);
			res.set_return(r);
		}
		return res;
	}

}

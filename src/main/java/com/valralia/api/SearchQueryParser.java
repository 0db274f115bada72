package com.valralia.api;

import java.util.StringTokenizer;
import java.util.Vector;

//------------------------------------------------------------------------------
// SearchQueryParser - matches an offline search query against a page's terms
//------------------------------------------------------------------------------

/**
 * OfflineSearchApi asks getMatch(terms, query) twice per page: with the page's Keywords and the
 * user's query, and with the assertion results and the page's Assertions.
 *
 * Both strings are split into terms at ',', '&', '+' and white space; terms are compared whole,
 * ignoring case. (An assertion result term is an operator character and a word, e.g. "tns", and
 * the page's Assertions name the same terms.)
 *
 * In the query, terms are alternatives (OR, also written between them); AND between two terms
 * makes them one alternative that needs both, as "a b AND c" needs a, or both b and c. The query
 * matches when one alternative has all its terms among the terms; the rank is then the number of
 * different query terms found, at most 10 (the results page lists ranks 10 down to 0), else -1.
 */
public class SearchQueryParser {

	private static final String SEPARATORS = ",&+ \t\r\n";
	private static final int MAX_RANK = 10;

	public int getMatch(String terms, String query){
		Vector termList = new Vector();
		StringTokenizer st = new StringTokenizer(terms.toLowerCase(), SEPARATORS);
		while(st.hasMoreTokens()){
			termList.addElement(st.nextToken());
		}

		Vector found = new Vector();	// the query terms found, once each
		boolean matched = false;		// an earlier alternative has all its terms
		boolean alternative = false;	// an alternative has begun
		boolean allFound = true;		// all terms of the current alternative are found
		boolean and = false;			// the last word was AND
		st = new StringTokenizer(query.toLowerCase(), SEPARATORS);
		while(st.hasMoreTokens()){
			String term = st.nextToken();
			// AND and OR are matched after lowering, so "And" and "or" work too, and neither is
			// ever looked up as a term.
			if(term.equals("and")){
				and = true;
				continue;
			}
			if(term.equals("or")){
				continue;
			}
			// A term opens a new alternative unless AND came just before it, and an AND before the
			// first term is ignored. Opening one first records whether the previous alternative
			// had all its terms.
			if(!and || !alternative){
				// a new alternative
				matched = matched || (alternative && allFound);
				alternative = true;
				allFound = true;
			}
			and = false;
			if(termList.contains(term)){
				if(!found.contains(term)){
					found.addElement(term);
				}
			}else{
				allFound = false;
			}
		}
		// This closes the last alternative. A query with no terms besides AND and OR never matches
		// and returns -1.
		matched = matched || (alternative && allFound);
		if(!matched){
			return -1;
		}
		// found holds hits from every alternative, failed ones included. For example, "a b AND c"
		// against "a b" matches through a and ranks 2.
		return Math.min(found.size(), MAX_RANK);
	}
}

package unnamed;

import java.util.Vector;

/**
 * One transport transaction of an account: a batch of requests sent together and the batched
 * response. Each request has a tag (its request text, "WV12<OP><id> ..."), a payload that
 * MessageParser.decodeBatch hands to the parser of its response, and an optional transmit
 * payload. decodeBatch replaces result slot i with the parsed Vector of response i.
 */
final public class RequestState
{
    private final int accountId;
    private final Vector tags = new Vector();
    private final Vector results = new Vector();
    private final Vector txPayloads = new Vector();
    private String body;
    private Object payload;
    private int position;
    private long timestamp;
    private boolean partial;

    public RequestState(int accountId)
    {
        this.accountId = accountId;
    }

    /** Adds a request and returns its index. */
    public final int add(String tag, Object payload, Object txPayload)
    {
        tags.addElement(tag);
        setResult(payload, tags.size() - 1);
        setTxPayload(txPayload, tags.size() - 1);
        return tags.size() - 1;
    }

    public final int getAccountId()
    {
        return accountId;
    }

    /** The request tags joined by " & ". */
    public final String getNames()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tags.size(); i++)
        {
            if (i > 0)
            {
                sb.append(" & ");
            }
            sb.append((String) tags.elementAt(i));
        }
        return sb.toString();
    }

    public final int getCount()
    {
        return tags.size();
    }

    public final String getBody()
    {
        return body;
    }

    public final void setBody(String body)
    {
        this.body = body;
    }

    /** Before decoding the request's payload, after it the parsed response (null if none). */
    public final Object getResult(int i)
    {
        return i < results.size() ? results.elementAt(i) : null;
    }

    public final void setResult(Object result, int i)
    {
        if (results.size() <= i)
        {
            results.setSize(i + 1);
        }
        results.setElementAt(result, i);
    }

    /** Number of result slots; after decoding at least the number of responses. */
    public final int getResultCount()
    {
        return results.size();
    }

    public final void setTxPayload(Object txPayload, int i)
    {
        if (txPayloads.size() <= i)
        {
            txPayloads.setSize(i + 1);
        }
        txPayloads.setElementAt(txPayload, i);
    }

    public final void setPayload(Object payload)
    {
        this.payload = payload;
    }

    public final void setPosition(int position)
    {
        this.position = position;
    }

    public final void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public final void setPartial(boolean partial)
    {
        this.partial = partial;
    }
}

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Stand-in for the Kafka broker that a deployment provides: starts Kafka's own broker, and the
 * ZooKeeper it needs, through spring-kafka-test's EmbeddedKafkaBroker on localhost:9092, and keeps
 * it running until the process is stopped.
 */
public class LocalKafkaBroker {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(9092);
        broker.afterPropertiesSet();
        System.out.println("Kafka broker on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }

}

/*
 * Names the three kinds of host a fleet instance runs on.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

public enum FleetInstanceType {
    AWSLambda, EC2, ECS
}
